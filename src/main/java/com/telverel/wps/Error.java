/*
 * Defines the numeric error codes used across the package and the message templates for them.
 * Codes are negative and grouped by subsystem. Each group has a *_ERROR_START base, and its
 * members sit a few steps below that base, so a code's group can be read from the base it falls
 * just under. ERROR_STRING_TABLE pairs member codes with a text whose %s markers are filled with
 * call-specific values; the *_ERROR_START bases and JAVA_EXCEPTION have no entry there.
 */
package com.telverel.wps;

public class Error
{
	/* AWServer error codes */
	public static final int JAVA_EXCEPTION				= -6526000;

	/**
	 * Common errors sit under -6527000, a thousand below JAVA_EXCEPTION at -6526000. The other
	 * groups share the -6528xxx range in steps of 100. COMM_OUT_OF_MEM's text takes the byte count
	 * that could not be allocated.
	 */
	public static final int COMM_ERROR_START			= -6527000;
	public static final int COMM_CREATE_OBJECT			= -6527001;
	public static final int COMM_REENTRY				= -6527002;
	public static final int COMM_OUT_OF_MEM				= -6527003;

	/**
	 * Connection group at -6528000. PB_NO_CONNECTION's text takes the IP address first and the
	 * port second, so the values supplied must come in that order. Members use offsets 1, 2, 4, 5
	 * and 6 below the base; no constant takes -6528003.
	 */
	public static final int PB_ERROR_START 						= -6528000;
	public static final int PB_NO_CONNECTION 					= -6528001;
	public static final int PB_GRACE_CLOSED 					= -6528002;
	public static final int PB_EMPTY_PORTNO_VEC 				= -6528004;
	public static final int PB_NET_THREAD_BUSY 					= -6528005;
	public static final int PB_CONN_HANDSHAKE 					= -6528006;

	/**
	 * Command group at -6528100. CMD_TIMEOUT's text takes two values, the command name and then
	 * the number of seconds waited; CMD_NO_SOCK_INIT's text takes a port range as one value.
	 */
	public static final int CMD_ERROR_START 					= -6528100;
	public static final int CMD_TIMEOUT 						= -6528101;
	public static final int CMD_ROLL_TIMEOUT 					= -6528102;
	public static final int CMD_GET_VIDEO_POS 					= -6528103;
	public static final int CMD_NO_SOCK_INIT 					= -6528104;
	/**
	 * CMD_GET_VIDEO_DUR is offset 5 and CMD_NO_SOCK_INIT offset 4, and the table lists these two
	 * in the other order; each entry names its code explicitly, so position in the table does not
	 * matter.
	 */
	public static final int CMD_GET_VIDEO_DUR 					= -6528105;

	/**
	 * Image-block group at -6528200; IB_OPEN_SCR_CAP's text takes one detail string about the
	 * capture engine that failed to open.
	 */
	public static final int IB_ERROR_START 						= -6528200;
	public static final int IB_OPEN_SCR_CAP 					= -6528201;
	public static final int IB_START_SCR_CAP 					= -6528202;
	public static final int IB_EXHAUSTED_SEND 					= -6528203;

	/**
	 * The numbering skips -6528204, so IB_CANT_LOAD_JPG is -6528205 rather than the value right
	 * after IB_EXHAUSTED_SEND; its text has no %s marker.
	 */
	public static final int IB_CANT_LOAD_JPG 					= -6528205;
	public static final int IB_OPEN_JPGRD 						= -6528206;

	/**
	 * Session and playback group at -6528300. Several texts take values: WPS_LOGIN_REJECTED takes
	 * user name then password, and WPS_ALREADY_LOGIN takes one value. WPS_CHANGE_VALUE takes a
	 * name then a value, and WPS_OPEN_VIDEO_FILE, WPS_CREATE_LOG_FILE and WPS_FILE_NOT_EXIST each
	 * take a file name.
	 */
	public static final int WPS_ERROR_START 					= -6528300;
    public static final int WPS_LOGIN_REJECTED 					= -6528301;
	public static final int WPS_DEVICE_OCCUPIED 				= -6528302;
	public static final int WPS_STOP_PLAY_IMAGE 				= -6528303;
	public static final int WPS_PLAY_VIDEO 						= -6528304;
	public static final int WPS_NO_VPORT_FOUND 					= -6528305;
	public static final int WPS_DISCONNECTED 					= -6528306;
	public static final int WPS_STOP_VIDEO 						= -6528307;
	public static final int WPS_PAUSE_VIDEO 					= -6528308;
	public static final int WPS_SET_VIDEO_VOL 					= -6528309;
	public static final int WPS_SEEK_VIDEO 						= -6528310;
	/**
	 * Offsets jump from 10 to 13 here, so -6528311 and -6528312 belong to no constant.
	 */
	public static final int WPS_OPEN_VIDEO_FILE 				= -6528313;
	public static final int WPS_VFILE_HEADER 					= -6528314;
	public static final int WPS_CONVERT_VOFFSET 				= -6528315;
	public static final int WPS_CONFERENCE_MODE 				= -6528316;
	public static final int WPS_ALREADY_LOGIN 					= -6528317;
	public static final int WPS_HIDE_SCREEN						= -6528318;
    public static final int WPS_BACKUP_ACCEL                    = -6528319;
	public static final int WPS_SET_DISPLAY						= -6528320;
	public static final int WPS_CHANGE_VALUE                    = -6528321;
	public static final int WPS_CREATE_LOG_FILE					= -6528322;
    /**
     * Codes from offset 23 on are also listed in ERROR_STRING_TABLE. A new constant needs its own
     * table entry as well, since nothing in this class builds the table from the constants.
     */
    public static final int WPS_PLAY_VIDEO_BUSY                 = -6528323;
    public static final int WPS_CANT_ENCODE_JPG                 = -6528324;
    public static final int WPS_DEV_CANT_DECODE_JPG             = -6528325;
    public static final int WPS_FILE_NOT_EXIST                  = -6528326;

	/**
	 * Group at -6528400 for an external video component. Offset 4 has no constant, so
	 * VSS_NO_STARTEX_FUNC is -6528405; none of this group's texts take values.
	 */
	public static final int VSS_ERROR_START 					= -6528400;
	public static final int VSS_Z2TV_NOT_INSTALL 				= -6528401;
	public static final int VSS_NO_START_FUNC 					= -6528402;
	public static final int VSS_NO_STOP_FUNC 					= -6528403;
	public static final int VSS_NO_STARTEX_FUNC 				= -6528405;
	public static final int VSS_STARTEX 						= -6528406;

	/**
	 * Streaming-server group at -6528500. VFS_PWSINIT's text takes a port, VFS_REGISTER's and
	 * VFS_DEREGISTER's take a file name, and the other three take none.
	 */
	public static final int VFS_ERROR_START 					= -6528500;
	public static final int VFS_PWSINIT 						= -6528501;
	public static final int VFS_SHUTDOWN 						= -6528502;
	public static final int VFS_REGISTER 						= -6528503;
	public static final int VFS_DEREGISTER 						= -6528504;
	public static final int VFS_SVR_NOT_RUNNING					= -6528505;
	public static final int VFS_MULTI_INSTANCE 					= -6528506;

	/**
	 * Group at -6528600 with four members at offsets 1 to 4; none of their texts take values.
	 */
	public static final int PWST_ERROR_START 					= -6528600;
	public static final int PWST_REGISTER 						= -6528601;
	public static final int PWST_DEREGISTER 					= -6528602;
	public static final int PWST_NOT_ENABLED					= -6528603;
	public static final int PWST_LIB_NOT_FOUND                  = -6528604;

    /**
     * DVD player group at -6728700 is not used; this last base is -6528700, and its three texts
     * are fixed and start with the player's name.
     */
    public static final int DVD_ERROR_START                     = -6528700;
    public static final int DVD_INVALID_PARAM                   = -6528701;
    public static final int DVD_NO_NEXT_VOB                     = -6528702;
    public static final int DVD_PARSING_ERROR                   = -6528703;

   	/**
   	 * Each entry ties one code constant to its message template. Every code other than the
   	 * *_ERROR_START bases and JAVA_EXCEPTION appears exactly once. The %s markers follow the usual
   	 * format-string convention, so a caller must supply as many values as the template has
   	 * markers, in order; PB_NO_CONNECTION and CMD_TIMEOUT, for example, need two. The array is
   	 * built when the class loads and is ordered by group rather than by exact value.
   	 */
   	public static ErrorStringEntry[] ERROR_STRING_TABLE = { new ErrorStringEntry(COMM_CREATE_OBJECT,
                "Failed to create object: %s"),
        new ErrorStringEntry(COMM_REENTRY,
                "Function reentry is not allowed: %s"),
        new ErrorStringEntry(COMM_OUT_OF_MEM,
                "Out of memory! Failed to allocate %s bytes memory."),
        new ErrorStringEntry(PB_NO_CONNECTION,
                "No TCP connection could be built to IP:%s Port:%s"),
        new ErrorStringEntry(PB_GRACE_CLOSED,
                "The connection has been gracefully closed."),
        new ErrorStringEntry(PB_EMPTY_PORTNO_VEC,
                "It's invliad to specify empty port number vector (vecPort) to OpenConnect()."),
        new ErrorStringEntry(PB_NET_THREAD_BUSY,
                "Previous network thread is still busy at closing itself, please wait a moment then retry."),
        new ErrorStringEntry(PB_CONN_HANDSHAKE,
                "It's OK to build connection, but server handshake was fail. This problem is probably caused by anti-virus or firewall software"),
        new ErrorStringEntry(CMD_TIMEOUT,
                "%s command failed to receive response packet within %s seconds."),
        new ErrorStringEntry(CMD_ROLL_TIMEOUT,
                "Device ROLL aliveness message timeout."),
        new ErrorStringEntry(CMD_GET_VIDEO_POS,
                "Device returned fail on getting video position."),
        new ErrorStringEntry(CMD_GET_VIDEO_DUR,
                "Device returned fail on getting video duration."),
        new ErrorStringEntry(CMD_NO_SOCK_INIT,
                "Can't init any UDP broadcast socket between this port range: %s"),
        new ErrorStringEntry(IB_OPEN_SCR_CAP,
                "Failed to open screen capture engine: %s"),
        new ErrorStringEntry(IB_START_SCR_CAP,
                "Failed to start screen capture engine."),
        new ErrorStringEntry(IB_EXHAUSTED_SEND,
                "Already tried to send image block several times, but still failed."),

        new ErrorStringEntry(IB_CANT_LOAD_JPG,
                "Failed to load JPEG encoder library."),
        new ErrorStringEntry(IB_OPEN_JPGRD,
                "Failed to open jpeg file engine: %s"),
        new ErrorStringEntry(WPS_LOGIN_REJECTED,
                "Login rejected. User name = %s, Password = %s"),
        new ErrorStringEntry(WPS_DEVICE_OCCUPIED,
                "Unable to start play image due to device is occupied."),
        new ErrorStringEntry(WPS_STOP_PLAY_IMAGE,
                "Device returned fail on stopping play image."),
        new ErrorStringEntry(WPS_PLAY_VIDEO,
                "Device returned fail on playing video stream."),
        new ErrorStringEntry(WPS_NO_VPORT_FOUND,
                "No available inbound port could be found for video."),
        new ErrorStringEntry(WPS_DISCONNECTED,
                "WPSClient is disconnected."),
        new ErrorStringEntry(WPS_STOP_VIDEO,
                "Device returned fail on stopping video stream."),
        new ErrorStringEntry(WPS_PAUSE_VIDEO,
                "Device returned fail on pausing video stream."),
        new ErrorStringEntry(WPS_SET_VIDEO_VOL,
                "Device returned fail on setting video volume."),
        new ErrorStringEntry(WPS_SEEK_VIDEO,
                "Device returned fail on seeking video stream."),
        new ErrorStringEntry(WPS_OPEN_VIDEO_FILE,
                "Can't open video file: %s"),
        new ErrorStringEntry(WPS_VFILE_HEADER,
                "Unsupported video file format."),
        new ErrorStringEntry(WPS_CONVERT_VOFFSET,
                "Internal error - Failed to convert video offset: %s"),
        new ErrorStringEntry(WPS_CONFERENCE_MODE,
                "The projector is in the conference mode. Only the conference admin can assign someone to project."),
        new ErrorStringEntry(WPS_ALREADY_LOGIN,
                "There is already a %s logged in."),
        new ErrorStringEntry(WPS_HIDE_SCREEN,
                "Device returned fail on hiding screen."),
        new ErrorStringEntry(WPS_BACKUP_ACCEL,
                "Internal error - BackupAccel() failed."),
        new ErrorStringEntry(WPS_SET_DISPLAY,
                "Failed to change Windows display setting for better projection performance: %s."),
        new ErrorStringEntry(WPS_CHANGE_VALUE,
                "Device returned fail on changing value -> name:%s, value:%s"),
        new ErrorStringEntry(WPS_CREATE_LOG_FILE,
                "Failed to create log file \"%s\""),
        new ErrorStringEntry(WPS_PLAY_VIDEO_BUSY,
                "Device is busy. Can't play video at this moment."),
        new ErrorStringEntry(WPS_CANT_ENCODE_JPG,
                "This program does not have JPEG encoder for device JPEG image requirement."),
        new ErrorStringEntry(WPS_DEV_CANT_DECODE_JPG,
                "The receiver does not have JPEG decoder."),
        new ErrorStringEntry(WPS_FILE_NOT_EXIST,
                "File does not exist: %s"),
        new ErrorStringEntry(VSS_Z2TV_NOT_INSTALL,
                "Unable to proceed this operation due to Z2TV component is not installed."),
        new ErrorStringEntry(VSS_NO_START_FUNC,
                  "Internal error - no start function."),
        new ErrorStringEntry(VSS_NO_STOP_FUNC,
                  "Internal error - no stop function."),
        new ErrorStringEntry(VSS_NO_STARTEX_FUNC,
                "Your Z2TV version is too old to run this function. Please upgrade it!"),
        new ErrorStringEntry(VSS_STARTEX,
                "Internal error - can't start Z2TV."),
        new ErrorStringEntry(VFS_PWSINIT,
                "PWSInit() failed at port: %s"),
        new ErrorStringEntry(VFS_SHUTDOWN,
                "PWSShutdown() failed."),
        new ErrorStringEntry(VFS_REGISTER,
                "PWSRegister() failed to register file: %s"),
        new ErrorStringEntry(VFS_DEREGISTER,
                "PWSDeregister() failed to unregister file: %s"),
        new ErrorStringEntry(VFS_SVR_NOT_RUNNING,
                "Video streaming server is not running."),
        new ErrorStringEntry(VFS_MULTI_INSTANCE,
                "Video streaming server can not have multiple instances"),
        new ErrorStringEntry(PWST_REGISTER,
                "PWSTRegister() failed."),
        new ErrorStringEntry(PWST_DEREGISTER,
                "PWSTDeregister failed."),
        new ErrorStringEntry(PWST_NOT_ENABLED,
                "PWST not enabled."),
        new ErrorStringEntry(PWST_LIB_NOT_FOUND,
                "PWST dll functions loading failure."),
        new ErrorStringEntry(DVD_INVALID_PARAM,
                "DVDPlayer: invalid audioID or subtitleID"),
        new ErrorStringEntry(DVD_NO_NEXT_VOB,
                "DVDPlayer: no next VOB file"),
        new ErrorStringEntry(DVD_PARSING_ERROR,
                "DVDPlayer: can not find IFO or VOB files")

    };


}
