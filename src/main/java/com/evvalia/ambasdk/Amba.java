/*
 * Constants shared by the SDK: integer codes for SD card state, device state, video stamps, TV
 * standard, speed units, video resolution and Wi‑Fi mode, plus string names for status keys,
 * status values and camera settings. Nothing here holds state or runs logic. Several integer
 * groups reuse the same numbers, so a value only means something once the reader knows which group
 * it came from.
 */
package com.evvalia.ambasdk;

/**
 * Holds only public static final fields, so every value is a compile-time constant and the class
 * needs no instance.
 */
public class Amba
{
	/**
	 * Two groups share numbers. VALID and NO_SDCARD are both 0, and INVALID and FORMAT_ERROR are
	 * both 1, so a bare 0 or 1 cannot say which group it belongs to.
	 */
	public final static int 				SDCARD_STATUS_VALID				= 0;
	public final static int 				SDCARD_STATUS_INVALID			= 1;
	public final static int 				SDCARD_STATUS_NO_SDCARD			= 0;
	public final static int					SDCARD_STATUS_SDCARD_FAT32		= 11;
	public final static int					SDCARD_STATUS_SDCARD_EXFAT		= 7;
	public final static int 				SDCARD_STATUS_SDCARD_FORMAT_ERROR	= 1;
	public final static int 				SDCARD_STATUS_SDCARD_MEMORY_RUNOUT = 2;
	
	
	/**
	 * The card-status and event-status key strings pair with the value strings listed under each
	 * one, for example "camera_cardstatus" with "valid" or "invalid".
	 */
	public final static String 				CAMERA_CARD_STATUS					= "camera_cardstatus";
	public final static String 				CAMERA_CARD_STATUS_VALID			= "valid";
	public final static String 				CAMERA_CARD_STATUS_INVALID			= "invalid";
	public final static String				CAMERA_EVENT_STATUS					= "camera_eventstatus";
	public final static String 				CAMERA_EVENT_STATUS_NORMAL			= "normal";
	public final static String 				CAMERA_EVENT_STATUS_LEVEL1			= "level1";
	public final static String 				CAMERA_EVENT_STATUS_LEVEL2			= "level2";
	
	/**
	 * Setting names are matched as exact strings, so spelling, case and spaces count. "TV OUT"
	 * holds a space, and pairs such as "Video_Timelapse" and "video_timelapse" differ only in
	 * case, so as map keys they are distinct.
	 */
	public final static String				AMBA_Beep							= "Beep";
	public final static String				AMBA_OSD							= "OSD";
	public final static String				AMBA_Light_Freq						= "Light_Freq";
	public final static String				AMBA_TV_Mode						= "TV_Mode";
	public final static String				AMBA_Record_Alarm					= "Record_Alarm";
	public final static String				AMBA_Delay_OFF						= "Delay_OFF";
	public final static String				AMBA_Status_LED						= "Status_LED";
	public final static String				AMBA_EV_Value						= "EV_Value";
	public final static String				AMBA_ISO							= "ISO";
	public final static String				AMBA_AWB							= "AWB";
	public final static String				AMBA_Metering						= "Metering";
	public final static String				AMBA_Saturation						= "Saturation";
	public final static String				AMBA_Scene_Mode						= "Scene_Mode";
	public final static String 				AMBA_Detection						= "Detection";
	public final static String				AMBA_Rotate							= "Rotate";
	public final static String				AMBA_Power							= "Power";
	public final static String				AMBA_TV_OUT							= "TV OUT";
	public final static String				AMBA_Screen_OFF						= "Screen_OFF";
	public final static String				AMBA_Auto_Sleep						= "Auto_Sleep";
	public final static String				AMBA_Auto_Shutdown					= "Auto_Shutdown";
	public final static String				AMBA_Default_Mode					= "Default_Mode";
	public final static String				AMBA_Video_Timelapse			= "Video_Timelapse";
	public final static String				AMBA_Long_Exposure			= "Long_Exposure";
	public final static String				AMBA_Normal_Capture			= "Normal_Capture";
	public final static String				AMBA_Normal_Record			= "Normal_Record";
	public final static String				AMBA_Loop_Record			= "Loop_Record";
	public final static String				AMBA_Photo_Burst= "Photo_Burst";
	public final static String				AMBA_Photo_AutoTime= "Photo_AutoTime";
	public final static String				AMBA_Quick_Capture			= "Quick_Capture";
	public final static String				AMBA_Photo_SelfTime=		"Photo_SelfTime";
	/**
	 * The field is named Car_DVR, but the text it holds is "Auto_DVR".
	 */
	public final static String				AMBA_Car_DVR=		"Auto_DVR";
	public final static String				AMBA_Get_Power=		"get_power";
	

	public final static String				AMBA_sys_mode=	"sys_mode";
	public final static String				AMBA_videoAndPhoto=	"videoAndPhoto"; 
	
	public final static String				AMBA_camera_clock=	"camera_clock";
	public final static String				AMBA_video_resolution=	"video_resolution";
	
	public final static String				AMBA_video_quality=	"video_quality";
	public final static String				AMBA_video_duration=	"video_duration";
	
	public final static String				AMBA_video_timelapse=	"video_timelapse";
	public final static String				AMBA_photo_autoShoot=	"photo_autoShoot";
	
	public final static String				AMBA_photo_mode=	"photo_mode";
	public final static String				AMBA_photo_quality=	"photo_quality";
	public final static String				AMBA_photo_size="photo_size";
	
	public final static String				AMBA_photo_stamp="photo_stamp";
	public final static String				AMBA_video_stamp="video_stamp";
	public final static String				AMBA_photo_burstRate="photo_burstRate";
	public final static String				AMBA_hw_version="hw_version";
	public final static String				AMBA_sw_version="sw_version";
	public final static String				AMBA_app_status="app_status";
	
	public final static String				AMBA_wifi="wifi";
	public final static String				AMBA_wifi_ssid="wifi_ssid";
	public final static String				AMBA_wifi_password="wifi_password";
	public final static String				AMBA_Language="Language";
	public final static String				AMBA_Effect_Mode="Effect_Mode";
	public final static String				AMBA_dis_corr="dis_corr";
	public final static String				AMBA_slow_motion="slow_motion";
	public final static String				AMBA_night_mode="night_mode";
	public final static String				AMBA_rec_mode="rec_mode";
	public final static String				AMBA_photo_selfTimer="photo_selfTimer";
	public final static String				AMBA_default_setting="default_setting";
	public final static String				AMBA_find_camera="find_camera";
	public final static String				AMBA_switch_mode="switch_mode";
	public final static String				AMBA_contrast="contrast";
	public final static String				AMBA_sharpness="sharpness";
	
	public final static String				AMBA_FOV							= "FOV";
	public final static String				AMBA_Dual_Files						= "Dual_Files";
	public final static String				AMBA_Date_Format					= "Date_Format";
	public final static String				AMBA_Mic_Volume						= "Mic_Volume";
	
	public final static String				AMBA_Wifi_LED						= "Wifi_LED";
	public final static String				AMBA_Auto_Low_Light					= "Auto_Low_Light";
	public final static String				AMBA_EIS							= "EIS";
	/**
	 * "SWITCH_MODE" and the earlier "switch_mode" differ only in case, so they are two different
	 * keys.
	 */
	public final static String				AMBA_SWITCH_MODE					= "SWITCH_MODE";
	
	/**
	 * Device states run from 1 to 6, with no state using 0.
	 */
	public final static int 				DEVICE_STATUS_VF 					= 1;
	public final static int 				DEVICE_STATUS_IDLE 					= 2;
	public final static int 				DEVICE_STATUS_RECORD 				= 3;
	public final static int 				DEVICE_STATUS_CAPTURE				= 4;
	public final static int 				DEVICE_STATUS_PHOTOMODE 			= 5;
	public final static int 				DEVICE_STATUS_UNKNOWN				= 6;
	
	/**
	 * The stamp values 1, 2 and 4 are distinct bits, so an OR of them keeps each part readable.
	 * For example, date plus speed is 1 | 4 = 5, and 5 & 2 == 0 shows time is absent.
	 */
	public final static int 				VIDEO_STAMP_DATE					= 1;
	public final static int 				VIDEO_STAMP_TIME					= 2;
	public final static int 				VIDEO_STAMP_SPEED					= 4;
	
	public final static int 				VIDEO_STARNARD_NTSC					= 0;
	public final static int 				VIDEO_STARNARD_PAL					= 1;
	
	
	public final static int 				VIDEO_SPEED_UNIT_KNOTS				= 0;
	public final static int 				VIDEO_SPEED_UNIT_KPH				= 1;
	public final static int 				VIDEO_SPEED_UNIT_MPS				= 2;
	public final static int 				VIDEO_SPEED_UNIT_MPH				= 3;
	
	
	/**
	 * Resolution codes start at 1 and run to 7, so 0 matches no resolution.
	 */
	public final static int 				VIDEO_RESOLUTION_1280_720_HDR_30	= 1;
	public final static int 				VIDEO_RESOLUTION_1280_720_30		= 2;
	public final static int 				VIDEO_RESOLUTION_1920_1080_HDR_30	= 3;
	public final static int 				VIDEO_RESOLUTION_1920_1080_30		= 4;
	public final static int 				VIDEO_RESOLUTION_2560_1080_30		= 5;
	public final static int 				VIDEO_RESOLUTION_2304_1296_30		= 6;
	public final static int 				VIDEO_RESOLUTION_720_400_30			= 7;

	
	public final static int 				WIFI_MODE_AP						= 1;
	public final static int 				WIFI_MODE_P2P						= 2;
	
}
