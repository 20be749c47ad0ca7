/*
 * Registers or deregisters a serial key with a key server over a TCP socket, using messages shaped
 * head|length|payload| whose payloads are RC4-encrypted. After the connecting constructor,
 * startConn starts a reader thread and sends a handshake under the fixed RC4Key; the server's list
 * reply is decrypted into the session key held in key. Register and unRegister check the serial's
 * format locally, then send serial, mail and UUID encrypted under that session key. Each caller
 * polls a flag for up to five seconds while the reader thread's dispatchData sets Ret and mes and
 * clears the flag; close stops the thread and clears the flags, so any waiting caller returns.
 */
package com.telverel.util;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Vector;

public class KeyClient {
 Socket sc;

 String host;
 int port;

 BufferedInputStream is;
 BufferedOutputStream os;

 NetWorkThread netThread = null;
 /**
  * Reader-loop switch: netWorkThreadFun sets it true and loops while it stays true, and close sets
  * it false.
  */
 boolean keep = false;

 /**
  * Compared against the OS part decoded from the serial in checkPOC.
  */
 final String OSType = "AD";
 /**
  * Fixed key used for the handshake and for decrypting the list reply; later messages use the
  * session key instead.
  */
 final String RC4Key = "RC4_KEY_PLACEHOLDER";

 /**
  * Session key, filled by dispatchData from the list reply; Register and unRegister encrypt with
  * it, so startConn must succeed first.
  */
 String key = "";
 String mail = "noemail@mail.example";
 String UUID = "";
 byte serialNumber[] = null;
 String mes;
 /**
  * Wait flags: the calling thread sets one true and polls it, and the reader thread clears it in
  * dispatchData (or close clears it) to end the wait.
  */
 boolean registerFlag = true;
 boolean checkRanKeyFlag = true;
 /**
  * Shared result, 0 for success and 1 for failure, written by both the calling thread and the
  * reader thread.
  */
 int Ret = 0;

 String LogTag = "AWSENDER";

 /**
  * Opens no connection, so this instance suits the local key checks such as verifyKey.
  */
 public KeyClient(String SN){
  this.serialNumber = SN.getBytes();
 }

 public KeyClient(String host, int port, String SN, String mail, String UUID)
   throws Exception {

  Log.v(LogTag, "KeyClient keyserver = " + host + ":" + port + " SN = " + SN
    + " mail = " + mail + " UUID = " + UUID);

  this.host = host;
  this.port = port;
  this.serialNumber = SN.getBytes();

  this.UUID = UUID;
  this.mail = mail;

  // Connect waits at most 5000 ms; a failure propagates as an exception, so a constructed instance
  // always has open streams.
  sc = new Socket();
  sc.connect(new InetSocketAddress(host, port), 5000);
  os = new BufferedOutputStream(sc.getOutputStream());
  is = new BufferedInputStream(sc.getInputStream());
 }

 /**
  * Sends the handshake and blocks up to 5 seconds, polling every 100 ms, until a list reply clears
  * checkRanKeyFlag; returns Ret, which is 1 on timeout or on a checksum failure of the received
  * key.
  */
 public int startConn() throws IOException {
  Log.v(LogTag, "KeyClient startConn ");

  // The reader must run before the request is sent, or the reply would not be dispatched while
  // this thread waits.
  netThread = new NetWorkThread();
  netThread.start();

  String helloawind = new String("helloworld");
  byte helloencode[] = RC4(helloawind.getBytes(), RC4Key);

  Ret = 0;

  // RC4 keeps the length, so the plaintext length (10) also equals the encrypted payload length
  // sent in the header.
  String command = "conn|" + helloawind.getBytes().length + "|";
  ByteBuffer bb = ByteBuffer.allocate(command.getBytes().length
    + helloencode.length + 1);

  bb.put(command.getBytes());
  bb.put(helloencode);
  bb.put("|".getBytes());

  try {
   os.write(bb.array());
   os.flush();

   checkRanKeyFlag = true;

   long start = System.currentTimeMillis();

   // If the write throws, the catch skips this wait and Ret stays 0.
   while (checkRanKeyFlag) {
    if ((System.currentTimeMillis() - start) <= 5000) {
     Thread.sleep(100);
    } else {
     mes = new String("Timeout.");
     Ret = 1;
     break;
    }
   }
  } catch (Exception e) {
   System.out.println("Wrtie Data Error " + e);
  }

  return Ret;
 }

 /**
  * Decodes with HBase64 and builds the text with the platform default charset.
  */
 public static String base64Decode(String DecodeStr) {
  byte[] decode = HBase64.decode(DecodeStr);
  return new String(decode);
 }

 /**
  * Each close is attempted separately, so one failure does not stop the others.
  */
 public void close() {
  System.out.println("KeyClient Close");

  try {
   if (sc != null)
    sc.close();
  } catch (IOException e) {
  }

  try {
   if (is != null)
    is.close();
  } catch (IOException e) {
  }

  try {
   if (os != null)
    os.close();
  } catch (IOException e) {
  }

  sc = null;
  is = null;
  os = null;

  keep = false;

  // Clearing both wait flags lets a caller blocked in startConn, Register or unRegister return
  // without waiting out the timeout.
  registerFlag = false;
  checkRanKeyFlag = false;
 }

 /**
  * Returns 1 at once when verifyKey rejects the serial; otherwise sends "private|len|" plus the
  * encrypted serial,mail,UUID and waits up to 5 seconds for dispatchData to handle the private
  * reply.
  */
 public int Register() throws IOException {
  Log.v(LogTag, "KeyClient register ");

  Ret = 0;
  if (verifyKey()) {
   String registerInformation = new String(serialNumber) + "," + mail + ","
     + UUID;

   byte[] RC4Data = RC4(registerInformation.getBytes(), key);

   int len = RC4Data.length;
   ByteBuffer bb = ByteBuffer.allocate(len + 12 + 1);

   String prefix = "private|" + len + "|";
   bb.put(prefix.getBytes());
   bb.put(RC4Data);
   bb.put("|".getBytes());

   String s = new String("private|") + len + "|" + RC4Data;

   os.write(bb.array());

   os.flush();

   registerFlag = true;
   long start = System.currentTimeMillis();

   while (registerFlag) {
    try {
     if ((System.currentTimeMillis() - start) <= 5000) {
      Thread.sleep(100);
     } else {
      mes = new String("Timeout.");
      Ret = 1;
      break;
     }
    } catch (InterruptedException e) {
     e.printStackTrace();
    }
   }
  } else {
   Ret = 1;
  }

  return Ret;
 }

 /**
  * Same flow as Register, but with the deac header, which dispatchData answers through its deac
  * branch.
  */
 public int unRegister() throws IOException {
  Log.v(LogTag, "KeyClient unregister ");

  Ret = 0;
  if (verifyKey()) {
   String registerInformation = new String(serialNumber) + "," + mail + ","
     + UUID;

   byte[] RC4Data = RC4(registerInformation.getBytes(), key);

   int len = RC4Data.length;
   ByteBuffer bb = ByteBuffer.allocate(len + 9 + 1);

   String prefix = "deac|" + len + "|";
   bb.put(prefix.getBytes());
   bb.put(RC4Data);
   bb.put("|".getBytes());

   os.write(bb.array());

   os.flush();

   registerFlag = true;
   long start = System.currentTimeMillis();

   while (registerFlag) {
    try {
     if ((System.currentTimeMillis() - start) <= 5000) {
      Thread.sleep(100);
     } else {
      mes = new String("Timeout.");
      Ret = 1;
      break;
     }
    } catch (InterruptedException e) {
     e.printStackTrace();
    }
   }
  } else {
   Ret = 1;
  }

  return Ret;
 }

 /**
  * Latest status text; success paths leave it unchanged, so it may still hold an earlier error.
  */
 public String getMessage() {
  return mes;
 }

 /**
  * Treats the bytes of one read as a single message: the first field is the head, the second the
  * decimal length and the third the encrypted content. A non-numeric length throws, which the
  * reader loop handles by closing the client.
  */
 protected void dispatchData(byte[] recData, int len) {

  Vector temp = splittoByte(recData, len, '|');

  Log.v(LogTag, "KeyClient receive command!");

  String head = new String((byte[]) temp.firstElement());
  temp.removeElementAt(0);

  int length = Integer.valueOf(new String((byte[]) temp.firstElement()));
  temp.removeElementAt(0);

  byte[] enc = (byte[]) temp.get(0);

  byte[] content = enc;

  temp.removeElementAt(0);

  Log.v(LogTag, "head = " + head + " length = " + length + " content = "
    + content);

  // Handshake reply: the content decrypted with the fixed key becomes the session key, and its
  // checksum decides Ret.
  if (head.equals("list")) {
   Log.v(LogTag, "KeyClient get list head");

   try {
    key = new String(RC4(content, RC4Key));
    
    if (checkSum(key.getBytes()) == true) {
     Ret = 0;
    } else {
     Ret = 1;
     mes = new String("Failed in initial authentication.");
    }

    checkRanKeyFlag = false;

   } catch (Exception e) {
    System.out.println("KeyClient decode Error " + e);
   }
   System.out.println("Key received");

  } else if (head.equals("private")) {
   Log.v(LogTag, "KeyClient get private head");

   String response = new String(RC4(content, key));
   Log.v(LogTag, "KeyClient get private head content = " + content);

   // Known replies are matched first; the length comparison is only reached for any other text,
   // choosing between the two generic messages.
   if (response.equals("success")) {
    Ret = 0;
   } else if (response.equals("fail")) {
    Ret = 1;
    mes = new String("Failed in authentication.");
   } else if (response.equals("three")) {
    Ret = 1;
    mes = new String(
      "The key has already been installed over the limitation it can use. Please deregister it from the other device which the key has been installed in.");
   } else if (response.equals("invalid")) {
    Ret = 1;
    mes = new String("Invalid key.");
   } else if (length != response.length()) {
    Ret = 1;
    mes = new String("Response is not correct, please try again.");
   } else {
    Ret = 1;
    mes = new String("Other error.");
   }

   registerFlag = false;
  } else if (head.equals("deac")) {
   String response = new String(RC4(content, key));

   if (response.equals("success")) {
    Ret = 0;
   } else if (response.equals("fail")) {
    Ret = 1;
    mes = new String("Failed in authentication.");
   } else if (response.equals("three")) {
    Ret = 1;
    mes = new String(
      "The key has already been installed over the limitation it can use. Please deregister it from the other device which the key has been installed in.");
   } else if (response.equals("invalid")) {
    Ret = 1;
    mes = new String("Invalid key.");
   } else if (length != response.length()) {
    Ret = 1;
    mes = new String("Response is not correct, please try again.");
   } else {
    Ret = 1;
    mes = new String("Other error.");
   }

   registerFlag = false;

  } else {
   Log.e(LogTag, "KeyClient get nuKnow head");
  }
  
  Log.v("AWSENDER", "dispatchData::me = " + mes);

 }

 /**
  * Reads up to 256 bytes at a time; a read returning -1 at end of stream only sleeps 10 ms and
  * loops, and any exception closes the client, which ends the loop through keep.
  */
 protected void netWorkThreadFun() {

  byte[] recData = new byte[256];
  keep = true;

  while (keep == true) {
   try {
    int len = is.read(recData);

    if (len > 0) {
     dispatchData(recData, len);
    } else {
     try {
      Thread.sleep(10);
     } catch (InterruptedException e) {
      e.printStackTrace();
     }

     continue;
    }

   } catch (Exception e) {
    Log.e(LogTag, "KeyClient netWorkThread Error " + e);
    close();
   }
  }

 }

 class NetWorkThread extends Thread {
  @Override
  public void run() {
   netWorkThreadFun();
  }
 }

 /**
  * Accepts only a 31-byte serial with dashes at offsets 4, 9, 14 and 19 whose prefix and suffix
  * pass checkPOC and whose three middle groups (bytes 5-8, 10-13, 15-18, joined into 12 bytes)
  * pass checkSum.
  */
 public boolean verifyKey() {

  boolean verify = false;
  Log.v(LogTag, "KeyClient verifyKey ");

  byte[] tempVerify = new byte[12];

  int len = 4;

  if (serialNumber.length != 31) {
   mes = new String("The key length is not correct.");
   Log.v(LogTag, "KeyClient verifyKey mes = " + mes);
  } else if ((serialNumber[4] != '-') || (serialNumber[9] != '-')
    || (serialNumber[14] != '-') || (serialNumber[19] != '-')) {
   mes = new String("The key format is not correct.");
   Log.v(LogTag, "KeyClient verifyKey mes = " + mes);
  } else {
   if (checkPOC() == true) {
    System.arraycopy(serialNumber, 5, tempVerify, 0, len);
    System.arraycopy(serialNumber, 10, tempVerify, 4, len);
    System.arraycopy(serialNumber, 15, tempVerify, 8, len);

    if (checkSum(tempVerify)) {
     verify = true;
    }
   }
  }

  return verify;
 }

 /**
  * Joins serial bytes 0-3 and 27-30 into eight characters, base64-decodes them and requires the
  * first two decoded characters to be "MP" and the next two to equal OSType; characters 4-5 are
  * read but not checked. A decoded string shorter than 6 characters makes substring throw.
  */
 protected boolean checkPOC() {
  boolean valid = false;

  byte[] tempPOC = new byte[8];
  byte[] tempPOC1 = new byte[4];
  byte[] tempPOC2 = new byte[4];

  System.arraycopy(serialNumber, 0, tempPOC1, 0, 4);
  System.arraycopy(serialNumber, 27, tempPOC2, 0, 4);
  System.arraycopy(tempPOC1, 0, tempPOC, 0, 4);
  System.arraycopy(tempPOC2, 0, tempPOC, 4, 4);

  String PID = "";
  String OSID = "";
  String Random = "";

  String DecodeStr = base64Decode(new String(tempPOC));
  PID = DecodeStr.substring(0, 2);
  OSID = DecodeStr.substring(2, 4);
  Random = DecodeStr.substring(4, 6);

  if (!PID.equals("MP")) {
   mes = new String("The key is not correct. (PID)");
   Log.v(LogTag, "PID is not correct");
  } else if (!OSID.equals(OSType)) {
   mes = new String("The key is not correct. (OSID)");
   Log.v(LogTag, "OSID is not correct");
  } else {
   valid = true;
  }

  return valid;
 }

 protected boolean checkSerialNum() {
  return true;
 }

 /**
  * Adds each digit character's numeric value and each other byte's signed value, and passes only
  * when the total is a multiple of 88; for example "888888888844" sums to 8*10+4+4 = 88 and
  * passes.
  */
 protected boolean checkSum(byte key[]) {
  boolean valid = true;
  int sum = 0;

  for (int i = 0; i < key.length; i++) {
   if ((key[i] == '0') || (key[i] == '1') || (key[i] == '2')
     || (key[i] == '3') || (key[i] == '4') || (key[i] == '5')
     || (key[i] == '6') || (key[i] == '7') || (key[i] == '8')
     || (key[i] == '9')) {
    sum += Integer.valueOf(new String(key, i, 1));
   } else {
    sum += key[i];
   }

  }

  if (sum % 88 != 0) {
   valid = false;
  }

  return valid;
 }

 /**
  * Cuts data[0..len) at each '|' byte into separate arrays without the separator; the first piece
  * starts at 0, each later one just after the previous separator, and bytes after the last '|' are
  * dropped.
  */
 protected Vector splittoByte(byte data[], int len, char token) {
  Vector vec_byte = new Vector();

  int index1 = 0;
  int index2 = 0;
  for (int i = 0; i < len; i++) {
   if (data[i] == '|') {
    index1 = index2;
    index2 = i;

    int range = index2 - index1;

    byte[] temp = new byte[range];
    System.arraycopy(data, index1, temp, 0, range);
    
    // Moves the start of the next piece past the separator just found.
    index2++;
    
    vec_byte.add(temp);
   }
  }
  return vec_byte;
 }

 /**
  * Repeatedly takes the text before the next match and continues after it; it skips one character
  * past each match, so token is expected to be one character long.
  */
 protected Vector split(String str, String token) {
  Vector vec_str = new Vector();

  String splitStr = str;
  int index = 0;
  while (index <= splitStr.length()) {
   index = splitStr.indexOf(token);
   if (index < 0 && splitStr != "") {
    vec_str.addElement(splitStr);
    break;
   }
   vec_str.addElement(splitStr.substring(0, index));
   splitStr = splitStr.substring(index + 1);
  }

  return vec_str;
 }

 /**
  * Standard RC4 key scheduling: starts from the identity permutation of kLen entries, then swaps
  * entries driven by the key bytes, repeating the key cyclically; an empty pass throws
  * ArithmeticException from i % 0.
  */
 private byte[] GetKey(byte[] pass, int kLen) {
  byte[] mBox = new byte[kLen];
  for (int i = 0; i < kLen; i++)
   mBox[i] = (byte) i;
  int j = 0;
  for (int i = 0; i < kLen; i++) {
   j = (j + toInt(mBox[i]) + pass[i % pass.length]) % kLen;
   byte temp = mBox[i];
   mBox[i] = mBox[j];
   mBox[j] = temp;
  }
  return mBox;
 }

 /**
  * Builds a fresh state on every call, so each message is encrypted from the start of the
  * keystream and the same call also decrypts; the output length equals the input length, and a
  * null input or pass returns null.
  */
 public byte[] RC4(byte[] input, String pass) {
  if (input == null || pass == null)
   return null;
  byte[] output = new byte[input.length];
  byte[] mBox = GetKey(pass.getBytes(), 256);

  int i = 0;
  int j = 0;
  for (int offset = 0; offset < input.length; offset++) {
   i = (i + 1) % mBox.length;
   j = (j + toInt(mBox[i])) % mBox.length;
   byte temp = mBox[i];
   mBox[i] = mBox[j];
   mBox[j] = temp;
   byte a = input[offset];
   byte b = mBox[(toInt(mBox[i]) + toInt(mBox[j])) % mBox.length];
   output[offset] = (byte) (toInt(a) ^ toInt(b));
  }

  return output;
 }

 /**
  * Maps a signed byte to 0..255, for example -1 becomes (-1 + 256) % 256 = 255.
  */
 private int toInt(byte b) {
  return (b + 256) % 256;
 }

}
