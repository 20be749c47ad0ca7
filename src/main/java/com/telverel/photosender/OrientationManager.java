/*
 * Tracks which edge of the device points up and reports it, plus the raw angles, to a single
 * static OrientationListener. startListening uses the platform orientation sensor when the device
 * has one; otherwise it registers the accelerometer, and the magnetometer if present, with a
 * second listener that works out the angles itself. Both listeners share one debounce scheme: a
 * side must score more than 20 events before its callback fires. All state is static, so only one
 * listener is served at a time, and stopListening unregisters both listeners.
 */
package com.telverel.photosender;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import java.util.List;

public class OrientationManager{
	
    /**
     * Reassigned by both isSupported and startListening; stopListening relies on it to unregister.
     */
    private static SensorManager sensorManager = null;
    private static Sensor sensor = null;
    private static OrientationListener listener = null;
    private static Sensor aSensor = null, mfSensor = null;
    /**
     * Null means the check has not run yet; after the first isSupported call the cached answer is
     * returned unchanged.
     */
    private static Boolean supported;
    /**
     * Latest accelerometer and magnetometer readings, each overwritten by its own sensor's events,
     * so the rotation matrix always combines the two most recent vectors. Until the first magnetic
     * event arrives, mValue stays all zeros.
     */
    static float[] aValue = new float[3];
    static float[] mValue = new float[3];
    private static boolean running = false;
    
    enum Side {
    	TOP,
    	BOTTOM,
    	LEFT,
    	RIGHT
    }
    
    
    public static boolean isListening(){
    	return running;
    }
    
    /**
     * Unregisters both listeners whichever one was registered, and ignores any exception thrown
     * while unregistering.
     */
    public static void stopListening(){
        running = false;
        try {
            if (sensorManager != null && sensorEventListener != null) {
                sensorManager.unregisterListener(sensorEventListener);
            }
            if(sensorManager != null && myAcMagListener != null){
            	sensorManager.unregisterListener(myAcMagListener);
            }
        } catch (Exception e) {}
    }
    
    /**
     * Reports true if an orientation sensor exists, or failing that an accelerometer; a
     * magnetometer is not required. With no Screen context the answer is cached as false and never
     * rechecked.
     */
    public static boolean isSupported(){
        if (supported == null) {
            if (Screen.getContext() != null) {
                sensorManager = (SensorManager) Screen.getContext().
                        getSystemService(Context.SENSOR_SERVICE);
                List<Sensor> sensors = sensorManager.getSensorList(
                    Sensor.TYPE_ORIENTATION);
                supported = new Boolean(sensors.size() > 0);
                if(!supported){
                	aSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
                	mfSensor = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
                	if(aSensor!=null){
                		supported = true;
                	}
                }
            } else {
                supported = Boolean.FALSE;
            }
        }
        return supported;
    }

    /**
     * Screen.getContext() must be non-null here because it is dereferenced without a check. If
     * neither sensor is found, running and listener are left as they were.
     */
    public static void startListening(
        OrientationListener orientationListener) {
        sensorManager = (SensorManager) Screen.getContext().
            getSystemService(Context.SENSOR_SERVICE);
        List<Sensor> sensors = sensorManager.getSensorList(
            Sensor.TYPE_ORIENTATION);
        if (sensors.size() > 0) {
            sensor = sensors.get(0);
            running = sensorManager.registerListener(
                sensorEventListener, sensor,
                SensorManager.SENSOR_DELAY_UI);
            listener = orientationListener;
        }else{
        	aSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        	mfSensor = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        	if(aSensor!=null){
        		running = sensorManager.registerListener(myAcMagListener, 
        				aSensor, SensorManager.SENSOR_DELAY_UI);
        		// The magnetometer is optional; without it the fallback listener picks the side
        		// from accelerometer axes alone.
        		if(mfSensor!=null){
        			sensorManager.registerListener(myAcMagListener, 
        					mfSensor, SensorManager.SENSOR_DELAY_UI);
        		}
                listener = orientationListener;
        	}
        }
    }


    private static SensorEventListener sensorEventListener
        = new SensorEventListener() {

    	// currentSide is not cleared when an event fits no range, for example when the device lies
    	// nearly flat. That event then scores for the previously seen side.
    	private Side currentSide = null;
    	private Side oldSide = null;
    	
    	private short topScore = 0;
    	private short bottomScore = 0;
    	private short leftScore = 0;
    	private short rightScore = 0;
    	
    	// Scores must exceed this value, so the 21st counted event for a side fires its callback.
    	private short threshold = 20;
    	
    	
    	
    	
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }

        private float azimuth;
        private float pitch;
        private float roll;

        public void onSensorChanged(SensorEvent sensorEvent) {
           
        	azimuth = sensorEvent.values[0]; // azimuth
            pitch = sensorEvent.values[1]; // pitch
            roll = sensorEvent.values[2]; // roll
           
            
           // Pitch is tested before roll. Pitch -60 with roll 60 gives TOP; pitch 10 with roll 50
           // gives RIGHT.
           if(pitch<-45 && pitch>-135){
           		currentSide = Side.TOP;

           }else if(pitch>45 && pitch<135){
        	   currentSide = Side.BOTTOM;

           }else if(roll>45){
        	   currentSide = Side.RIGHT;

           }else if(roll<-45){
        	   currentSide = Side.LEFT;

           }
           
           // Only a side that differs from the last reported one accumulates score. Other sides'
           // scores are not cleared when the side switches, so they keep counting until the next
           // reset.
           if(currentSide != null && !currentSide.equals(oldSide)){
        	   switch(currentSide){
        	   case TOP:
        		  topScore ++;
        		  
              	  if(topScore>threshold){
              		  listener.onTopUp();
              		  // oldSide changes only when a callback fires, which stops the same side from
              		  // being reported twice in a row.
              		  oldSide = currentSide;

              		resetScore();
              	  }
        		   
        		break;
        	   case BOTTOM:
        		bottomScore ++;
          		  
               	  if(bottomScore>threshold){
               		  listener.onBottomUp();
               		  oldSide = currentSide;

               		resetScore();
               	  }
           		break;
        	   case LEFT:
          		  leftScore ++;
            		  
                 	  if(leftScore>threshold){
                 		  listener.onLeftUp();
                 		  oldSide = currentSide;

                 		resetScore();
                 	  }
             		break;
        	   case RIGHT:
         		 rightScore ++;
           		  
                	  if(rightScore>threshold){
                		  listener.onRightUp();
                		  oldSide = currentSide;

                		resetScore();
                	  }
            		break;
   				default:
   					break;
        	   }
        	   
           }else if(currentSide != null && currentSide.equals(oldSide)){
        	   // Being back on the reported side clears every pending count, so brief tilts toward
        	   // other sides cannot build up over time.
        	   resetScore();// stable orientation
           }

           // Runs on every event, with or without a side change, so listener must already be set.
           listener.onOrientationChanged(azimuth, pitch, roll);
        }
        
        private void resetScore(){
        	topScore = 0;
    		bottomScore = 0;
    		leftScore = 0;
    		rightScore = 0;
        }
    };
    
    /**
     * Registered for both the accelerometer and the magnetometer, so each event refreshes only one
     * of the two cached vectors before the side is recomputed.
     */
    private static SensorEventListener myAcMagListener = new SensorEventListener() {

    	private Side currentSide = null;
    	private Side oldSide = null;
    	
    	private short topScore = 0;
    	private short bottomScore = 0;
    	private short leftScore = 0;
    	private short rightScore = 0;
    	
    	private short threshold = 20;
    	
		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
			
		}

		private float azimuth;
        private float pitch;
        private float roll;

		@Override
		public void onSensorChanged(SensorEvent event) {
			// Any event that is not from the accelerometer is treated as magnetic data.
			if(event.sensor.getType()==Sensor.TYPE_ACCELEROMETER){
				aValue[0] = event.values[0];
				aValue[1] = event.values[1];
				aValue[2] = event.values[2];
			}else{
				mValue[0] = event.values[0];
				mValue[1] = event.values[1];
				mValue[2] = event.values[2];
			}
			 if(aSensor!=null && mfSensor!=null){
				 float[] values = new float[3];
				 float[] rmi = new float[9];
				 // Builds the rotation matrix from the gravity and geomagnetic vectors.
				 // getOrientation then yields azimuth, pitch and roll in radians, which are
				 // converted to degrees below.
				 SensorManager.getRotationMatrix(rmi, null,
		                    aValue, mValue);
				 SensorManager.getOrientation(rmi, values);
				 azimuth = (float)Math.toDegrees(values[0]);
				 pitch = (float)Math.toDegrees(values[1]);
				 roll = (float)Math.toDegrees(values[2]);
				 
				 if(pitch<-45 && pitch>-135){
			          		currentSide = Side.TOP;

			          }else if(pitch>45 && pitch<135){
			       	   currentSide = Side.BOTTOM;

			          }else if(roll>45){
			       	   // Unlike the orientation-sensor listener, a positive roll here maps to LEFT
			       	   // and a negative roll to RIGHT.
			       	   currentSide = Side.LEFT;

			          }else if(roll<-45){
			       	   currentSide = Side.RIGHT;

			          }
			 }else if(aSensor!=null){
				 // accelerometer only: pick the side from the gravity axis
				 if(aValue[0]>7){
					 // Gravity is close to 9.81 m/s², so an axis above 7 must carry most of it.
					 // The x axis is tested first: readings (8, 3, 2) give RIGHT.
					 currentSide = Side.RIGHT;
				 }else if(aValue[0]<-7){
					 currentSide = Side.LEFT;
				 }else if(aValue[1]>7){
					 currentSide = Side.TOP;
				 }else if(aValue[1]<-7){
					 currentSide = Side.BOTTOM;
				 }
			 }
			 
			 // Same debounce as the orientation-sensor listener, with separate scores and sides
			 // kept for this listener.
			 if(currentSide != null && !currentSide.equals(oldSide)){
	        	   switch(currentSide){
	        	   case TOP:
	        		  topScore ++;
	        		  
	              	  if(topScore>threshold){
	              		  listener.onTopUp();
	              		  oldSide = currentSide;

	              		resetScore();
	              	  }
	        		   
	        		break;
	        	   case BOTTOM:
	        		bottomScore ++;
	          		  
	               	  if(bottomScore>threshold){
	               		  listener.onBottomUp();
	               		  oldSide = currentSide;

	               		resetScore();
	               	  }
	           		break;
	        	   case LEFT:
	          		  leftScore ++;
	            		
	                 	  if(leftScore>threshold){
	                 		  listener.onLeftUp();
	                 		  oldSide = currentSide;

	                 		resetScore();
	                 	  }
	             		break;
	        	   case RIGHT:
	         		 rightScore ++;
	           		  
	                	  if(rightScore>threshold){
	                		  listener.onRightUp();
	                		  oldSide = currentSide;

	                		resetScore();
	                	  }
	            		break;
	   				default:
	   					break;
	        	   }
	        	   
	           }else if(currentSide != null && currentSide.equals(oldSide)){
	        	   resetScore();// stable orientation
	           }
			 
			 // In the accelerometer-only branch the angle fields are never assigned, so they stay
			 // at 0.
			 listener.onOrientationChanged(azimuth, pitch, roll);
			
			
			
		}
		
		 // Clears all four scores together, so a new side always starts counting from zero after a
		 // report.
		 private void resetScore(){
	        	topScore = 0;
	    		bottomScore = 0;
	    		leftScore = 0;
	    		rightScore = 0;
	        }
	};

}
