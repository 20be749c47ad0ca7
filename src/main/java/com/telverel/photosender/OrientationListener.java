/*
 * Callbacks for raw azimuth, pitch and roll angles and for which screen edge points up.
 */
package com.telverel.photosender;

public abstract interface OrientationListener
{
	public abstract void onOrientationChanged(float azimuth, float pitch, float roll);

	public abstract void onTopUp();

	public abstract void onBottomUp();

	public abstract void onLeftUp();

	public abstract void onRightUp();
}
