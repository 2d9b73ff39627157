package com.mivavik.studiobuddy;

public final class R {
	public static final class anim {
		public static final int left_in=0x7f040000;
		public static final int left_out=0x7f040001;
		public static final int slide_left_in=0x7f040002;
		public static final int slide_left_out=0x7f040003;
		public static final int slide_right_in=0x7f040004;
		public static final int slide_right_out=0x7f040005;
	}
	public static final class array {
		public static final int grid_size_values=0x7f050001;
		public static final int grid_sizes=0x7f050000;
	}
	public static final class attr {
		/**  Custom attribute to set the background color   */
        public static final int backgroundColor=0x7f010000;
		/**  Custom attribute to set the keywords   */
        public static final int keywords=0x7f010003;
		/**  Custom attribute to set the primary text color   */
        public static final int primaryTextColor=0x7f010001;
		/**  How often to refresh ads   */
        public static final int refreshInterval=0x7f010004;
		/**  Custom attribute to set the second text color   */
        public static final int secondaryTextColor=0x7f010002;
	}
	public static final class drawable {
		public static final int bd=0x7f020000;
		public static final int bdgridded=0x7f020001;
		public static final int bdsocked=0x7f020002;
		public static final int bg_backdrop_med_black=0x7f020003;
		public static final int bg_backdrop_med_green=0x7f020004;
		public static final int bg_backdrop_med_grey=0x7f020005;
		public static final int bg_backdrop_med_white=0x7f020006;
		public static final int camera_dslr=0x7f020007;
		public static final int camera_mfd=0x7f020008;
		public static final int hot_tungbulb=0x7f020009;
		public static final int hot_tungbulb_reflector=0x7f02000a;
		public static final int hot_worklight=0x7f02000b;
		public static final int ic_menu_add=0x7f02000c;
		public static final int ic_menu_call=0x7f02000d;
		public static final int ic_menu_camera=0x7f02000e;
		public static final int ic_menu_close_clear_cancel=0x7f02000f;
		public static final int ic_menu_delete=0x7f020010;
		public static final int ic_menu_edit=0x7f020011;
		public static final int ic_menu_flickr=0x7f020012;
		public static final int ic_menu_gallery=0x7f020013;
		public static final int ic_menu_help=0x7f020014;
		public static final int ic_menu_info_details=0x7f020015;
		public static final int ic_menu_more=0x7f020016;
		public static final int ic_menu_preferences=0x7f020017;
		public static final int ic_menu_pushdown=0x7f020018;
		public static final int ic_menu_rotate=0x7f020019;
		public static final int ic_menu_save=0x7f02001a;
		public static final int ic_menu_send=0x7f02001b;
		public static final int ic_menu_share=0x7f02001c;
		public static final int ic_menu_upload=0x7f02001d;
		public static final int ic_menu_view=0x7f02001e;
		public static final int ic_menu_zoom=0x7f02001f;
		public static final int icon=0x7f020020;
		public static final int loading=0x7f020021;
		public static final int misc_cloud=0x7f020022;
		public static final int misc_gel=0x7f020023;
		public static final int misc_sun=0x7f020024;
		public static final int misc_widewin=0x7f020025;
		public static final int misc_window=0x7f020026;
		public static final int model_car=0x7f020027;
		public static final int model_female_top=0x7f020028;
		public static final int model_flower=0x7f020029;
		public static final int model_food=0x7f02002a;
		public static final int model_male_top=0x7f02002b;
		public static final int model_motorcycle=0x7f02002c;
		public static final int panel_black=0x7f02002d;
		public static final int panel_diffusion=0x7f02002e;
		public static final int panel_plexi=0x7f02002f;
		public static final int panel_tileboard=0x7f020030;
		public static final int panel_white=0x7f020031;
		public static final int reflector_round_black=0x7f020032;
		public static final int reflector_round_black_horiz=0x7f020033;
		public static final int reflector_round_gold=0x7f020034;
		public static final int reflector_round_gold_horiz=0x7f020035;
		public static final int reflector_round_lightgold=0x7f020036;
		public static final int reflector_round_lightgold_horiz=0x7f020037;
		public static final int reflector_round_silver=0x7f020038;
		public static final int reflector_round_silver_horiz=0x7f020039;
		public static final int reflector_round_white=0x7f02003a;
		public static final int reflector_round_white_horiz=0x7f02003b;
		public static final int rotate_minus=0x7f02003c;
		public static final int rotate_plus=0x7f02003d;
		public static final int screen_empty=0x7f02003e;
		public static final int screen_empty_selected=0x7f02003f;
		public static final int screen_nonempty=0x7f020040;
		public static final int screen_nonempty_selected=0x7f020041;
		public static final int softbox_large=0x7f020042;
		public static final int softbox_large_gridded=0x7f020043;
		public static final int softbox_medium=0x7f020044;
		public static final int softbox_medium_gridded=0x7f020045;
		public static final int softbox_octa=0x7f020046;
		public static final int softbox_octa_gridded=0x7f020047;
		public static final int softbox_overhead=0x7f020048;
		public static final int softbox_small=0x7f020049;
		public static final int softbox_small_gridded=0x7f02004a;
		public static final int softbox_strip=0x7f02004b;
		public static final int softbox_strip_gridded=0x7f02004c;
		public static final int speedlight_bounce=0x7f02004d;
		public static final int speedlight_forward=0x7f02004e;
		public static final int speedlight_forward_gridded=0x7f02004f;
		public static final int speedlight_forward_snooted=0x7f020050;
		public static final int strobe=0x7f020051;
		public static final int strobe_barndoor=0x7f020052;
		public static final int strobe_gridded=0x7f020053;
		public static final int strobe_ringflash=0x7f020054;
		public static final int strobe_snooted=0x7f020055;
		public static final int umbrella_bounce_gold=0x7f020056;
		public static final int umbrella_bounce_silver=0x7f020057;
		public static final int umbrella_bounce_white=0x7f020058;
		public static final int umbrella_para=0x7f020059;
		public static final int umbrella_softbox=0x7f02005a;
		public static final int umbrella_thru=0x7f02005b;
		public static final int vcard_black=0x7f02005c;
		public static final int vcard_white=0x7f02005d;
	}
	public static final class id {
		public static final int AlbumLabel=0x7f070024;
		public static final int AlbumText=0x7f070025;
		public static final int CancelButton=0x7f070027;
		public static final int DescriptionLabel=0x7f070022;
		public static final int DescriptionText=0x7f070023;
		public static final int DiscardButton=0x7f07001d;
		public static final int NotesLabel=0x7f070020;
		public static final int NotesText=0x7f070021;
		public static final int OkButton=0x7f07002e;
		public static final int PowerLabel=0x7f07001e;
		public static final int PowerText=0x7f07001f;
		public static final int Private=0x7f070028;
		public static final int ProjectLabel=0x7f070019;
		public static final int ProjectText=0x7f07001a;
		public static final int SaveButton=0x7f07001c;
		public static final int TitleLabel=0x7f070017;
		public static final int TitleText=0x7f070018;
		public static final int UploadButton=0x7f070026;
		public static final int UsernameLabel=0x7f07002c;
		public static final int UsernameText=0x7f07002d;
		public static final int ad=0x7f070000;
		public static final int btsView=0x7f07000f;
		public static final int cameraButton=0x7f07000b;
		public static final int clearButton=0x7f070009;
		public static final int date=0x7f070013;
		public static final int diagram=0x7f07000c;
		public static final int diagramView=0x7f07000e;
		public static final int flickrButton=0x7f07000a;
		public static final int flickr_image=0x7f070029;
		public static final int flipper=0x7f07000d;
		public static final int galleryButton=0x7f070008;
		public static final int imageBTS=0x7f070007;
		public static final int imageBTSLabel=0x7f070003;
		public static final int imageResult=0x7f070031;
		public static final int imageResultLabel=0x7f070030;
		public static final int image_desc=0x7f07002b;
		public static final int image_title=0x7f07002a;
		public static final int linlayoutBase=0x7f070014;
		public static final int linlayoutButtons=0x7f07001b;
		public static final int loading_text=0x7f07002f;
		public static final int resolve_auth=0x7f070002;
		public static final int resultView=0x7f070010;
		public static final int screenind_left=0x7f070004;
		public static final int screenind_middle=0x7f070005;
		public static final int screenind_right=0x7f070006;
		public static final int scrollview=0x7f070015;
		public static final int subtitle=0x7f070012;
		public static final int title=0x7f070011;
		public static final int web_view=0x7f070001;
		public static final int widget30=0x7f070016;
	}
	public static final class layout {
		public static final int admob_footer=0x7f030000;
		public static final int auth_view=0x7f030001;
		public static final int bts_image_view=0x7f030002;
		public static final int diagram_edit=0x7f030003;
		public static final int diagram_edit_flipper=0x7f030004;
		public static final int diagramlist_item=0x7f030005;
		public static final int edit_diagram_info=0x7f030006;
		public static final int edit_item_customratio=0x7f030007;
		public static final int edit_item_info=0x7f030008;
		public static final int facebook_upload=0x7f030009;
		public static final int flickr_upload=0x7f03000a;
		public static final int flickrimage_list_item=0x7f03000b;
		public static final int get_flickr_username=0x7f03000c;
		public static final int item_loading=0x7f03000d;
		public static final int preferences=0x7f03000e;
		public static final int result_image_view=0x7f03000f;
		public static final int twitter_upload=0x7f030010;
	}
	public static final class string {
		public static final int app_name=0x7f060000;
		public static final int button_buy=0x7f060064;
		public static final int button_cancel=0x7f060060;
		public static final int button_discard=0x7f060061;
		public static final int button_dismiss=0x7f060063;
		public static final int button_ok=0x7f06005f;
		public static final int button_save=0x7f060062;
		public static final int button_send=0x7f060066;
		public static final int button_upload=0x7f060065;
		public static final int error_album_create=0x7f06006b;
		public static final int error_auth_failure=0x7f06006a;
		public static final int error_bl=0x7f06006e;
		public static final int error_invalid_flickruser=0x7f06006d;
		public static final int error_message_diagramload=0x7f060068;
		public static final int error_no_camera_found=0x7f06006f;
		public static final int error_title=0x7f060067;
		public static final int error_toomany_lights=0x7f06006c;
		public static final int error_upload=0x7f060069;
		public static final int help_known_issues=0x7f06009f;
		public static final int help_lite=0x7f06009d;
		public static final int help_main=0x7f06009e;
		public static final int label_BTS=0x7f06000c;
		public static final int label_authenticating=0x7f060019;
		public static final int label_btsphoto=0x7f06001d;
		public static final int label_copyright=0x7f060029;
		public static final int label_customratio=0x7f06001c;
		public static final int label_date=0x7f060008;
		public static final int label_description=0x7f060017;
		public static final int label_diagram_category=0x7f060013;
		public static final int label_email_category=0x7f060010;
		public static final int label_email_defbody=0x7f060012;
		public static final int label_email_defsubject=0x7f060011;
		public static final int label_facebook_album=0x7f06001b;
		public static final int label_flickr_image_select=0x7f060009;
		public static final int label_flickr_password=0x7f06000b;
		public static final int label_flickr_private=0x7f06001a;
		public static final int label_flickr_username=0x7f06000a;
		public static final int label_footer_text=0x7f060016;
		public static final int label_grid_enable=0x7f060014;
		public static final int label_grid_size=0x7f060015;
		public static final int label_hairstylist=0x7f060006;
		public static final int label_load_more_footer=0x7f060025;
		public static final int label_load_more_header=0x7f060024;
		public static final int label_loading=0x7f06000f;
		public static final int label_loading_images_description=0x7f060027;
		public static final int label_loading_images_title=0x7f060026;
		public static final int label_model=0x7f060004;
		public static final int label_mua=0x7f060005;
		public static final int label_notes=0x7f060003;
		public static final int label_photo=0x7f06000d;
		public static final int label_project=0x7f060002;
		public static final int label_resultphoto=0x7f06001e;
		public static final int label_share_BTS=0x7f060022;
		public static final int label_share_Result=0x7f060023;
		public static final int label_share_includeBTSPhoto=0x7f060020;
		public static final int label_share_includeResultPhoto=0x7f060021;
		public static final int label_sharing_category=0x7f06001f;
		public static final int label_title=0x7f060001;
		public static final int label_untitled=0x7f06000e;
		public static final int label_uploading=0x7f060018;
		public static final int label_username=0x7f060028;
		public static final int label_wardrobestylist=0x7f060007;
		public static final int menu_addbd=0x7f06007a;
		public static final int menu_addbg=0x7f06007d;
		public static final int menu_addcamera=0x7f060082;
		public static final int menu_addhotlight=0x7f060086;
		public static final int menu_additem=0x7f060081;
		public static final int menu_addmisc=0x7f060087;
		public static final int menu_addmiscitem=0x7f06007b;
		public static final int menu_addmodel=0x7f06007e;
		public static final int menu_addpanel=0x7f060085;
		public static final int menu_addprop=0x7f06007c;
		public static final int menu_addreflector=0x7f06007f;
		public static final int menu_addsoftbox=0x7f060079;
		public static final int menu_addspeedlight=0x7f060083;
		public static final int menu_addstrobe=0x7f060078;
		public static final int menu_addsun=0x7f060084;
		public static final int menu_addumbrella=0x7f060080;
		public static final int menu_astemplate=0x7f06009a;
		public static final int menu_customratio=0x7f060092;
		public static final int menu_delete=0x7f060072;
		public static final int menu_discard=0x7f060076;
		public static final int menu_discarddiagram=0x7f060077;
		public static final int menu_editinfo=0x7f060089;
		public static final int menu_email=0x7f06008c;
		public static final int menu_facebook=0x7f06008e;
		public static final int menu_flickr=0x7f06008d;
		public static final int menu_flickruser=0x7f06009b;
		public static final int menu_help=0x7f060071;
		public static final int menu_insert=0x7f060073;
		public static final int menu_lockitem=0x7f060093;
		public static final int menu_noratio=0x7f060091;
		public static final int menu_powerratio=0x7f060090;
		public static final int menu_preferences=0x7f060070;
		public static final int menu_pushdown=0x7f06008a;
		public static final int menu_revert=0x7f060074;
		public static final int menu_rotate=0x7f060088;
		public static final int menu_save=0x7f060075;
		public static final int menu_share=0x7f06008b;
		public static final int menu_sortorder=0x7f060096;
		public static final int menu_sortorder_modified=0x7f060097;
		public static final int menu_sortorder_project=0x7f060099;
		public static final int menu_sortorder_title=0x7f060098;
		public static final int menu_twitpic=0x7f06008f;
		public static final int menu_unlockitem=0x7f060094;
		public static final int menu_upgradepro=0x7f060095;
		public static final int mod_backdrop_black=0x7f0600ac;
		public static final int mod_backdrop_green=0x7f0600ad;
		public static final int mod_backdrop_grey=0x7f0600ab;
		public static final int mod_backdrop_white=0x7f0600aa;
		public static final int mod_bare=0x7f0600a4;
		public static final int mod_barndoor=0x7f0600a7;
		public static final int mod_camera_dslr=0x7f0600a2;
		public static final int mod_camera_mf=0x7f0600a3;
		public static final int mod_grid=0x7f0600a5;
		public static final int mod_hot_tungbulb=0x7f0600e0;
		public static final int mod_hot_tungbulb_reflector=0x7f0600e1;
		public static final int mod_hot_worklamp=0x7f0600e2;
		public static final int mod_misc_cloud=0x7f0600d5;
		public static final int mod_misc_gel=0x7f0600d8;
		public static final int mod_misc_note=0x7f0600d9;
		public static final int mod_misc_sun=0x7f0600d4;
		public static final int mod_misc_widewindow=0x7f0600d7;
		public static final int mod_misc_window=0x7f0600d6;
		public static final int mod_model_car=0x7f0600de;
		public static final int mod_model_female=0x7f0600db;
		public static final int mod_model_flower=0x7f0600dc;
		public static final int mod_model_food=0x7f0600dd;
		public static final int mod_model_male=0x7f0600da;
		public static final int mod_model_motorcycle=0x7f0600df;
		public static final int mod_panel_black=0x7f0600af;
		public static final int mod_panel_blackv=0x7f0600b2;
		public static final int mod_panel_diffusion=0x7f0600b0;
		public static final int mod_panel_plexi=0x7f0600b4;
		public static final int mod_panel_tileboard=0x7f0600b3;
		public static final int mod_panel_white=0x7f0600ae;
		public static final int mod_panel_whitev=0x7f0600b1;
		public static final int mod_reflector_round_black=0x7f0600b6;
		public static final int mod_reflector_round_black_horiz=0x7f0600bb;
		public static final int mod_reflector_round_gold=0x7f0600b9;
		public static final int mod_reflector_round_gold_horiz=0x7f0600be;
		public static final int mod_reflector_round_lightgold=0x7f0600b8;
		public static final int mod_reflector_round_lightgold_horiz=0x7f0600bd;
		public static final int mod_reflector_round_silver=0x7f0600b7;
		public static final int mod_reflector_round_silver_horiz=0x7f0600bc;
		public static final int mod_reflector_round_white=0x7f0600b5;
		public static final int mod_reflector_round_white_horiz=0x7f0600ba;
		public static final int mod_ringflash=0x7f0600a9;
		public static final int mod_snoot=0x7f0600a6;
		public static final int mod_sock=0x7f0600a8;
		public static final int mod_softbox_large=0x7f0600bf;
		public static final int mod_softbox_large_gridded=0x7f0600c0;
		public static final int mod_softbox_medium=0x7f0600c1;
		public static final int mod_softbox_medium_gridded=0x7f0600c2;
		public static final int mod_softbox_octabox=0x7f0600c8;
		public static final int mod_softbox_octabox_gridded=0x7f0600c9;
		public static final int mod_softbox_overhead=0x7f0600c7;
		public static final int mod_softbox_small=0x7f0600c3;
		public static final int mod_softbox_small_gridded=0x7f0600c4;
		public static final int mod_softbox_strip=0x7f0600c5;
		public static final int mod_softbox_strip_gridded=0x7f0600c6;
		public static final int mod_speedlight_bounce=0x7f0600cd;
		public static final int mod_speedlight_forward=0x7f0600ca;
		public static final int mod_speedlight_forward_gridded=0x7f0600cb;
		public static final int mod_speedlight_forward_snooted=0x7f0600cc;
		public static final int mod_umbrella_bounce_gold=0x7f0600d0;
		public static final int mod_umbrella_bounce_silver=0x7f0600ce;
		public static final int mod_umbrella_bounce_white=0x7f0600cf;
		public static final int mod_umbrella_para=0x7f0600d3;
		public static final int mod_umbrella_softbox=0x7f0600d2;
		public static final int mod_umbrella_thru=0x7f0600d1;
		public static final int pref_default_facebook_album=0x7f060037;
		public static final int pref_diagram_category=0x7f060035;
		public static final int pref_diagrams_sort=0x7f060036;
		public static final int pref_email_body=0x7f06002b;
		public static final int pref_email_body_summary=0x7f06002d;
		public static final int pref_email_subject=0x7f06002a;
		public static final int pref_email_subject_summary=0x7f06002c;
		public static final int pref_flickr_pick_userid=0x7f06003c;
		public static final int pref_footer_text=0x7f060033;
		public static final int pref_footer_text_summary=0x7f060034;
		public static final int pref_grid_enable=0x7f06002f;
		public static final int pref_grid_enable_summary=0x7f060031;
		public static final int pref_grid_size=0x7f060030;
		public static final int pref_grid_size_summary=0x7f060032;
		public static final int pref_help_version=0x7f06002e;
		public static final int pref_share_includeBTSPhoto=0x7f060038;
		public static final int pref_share_includeBTSPhoto_summary=0x7f060039;
		public static final int pref_share_includeResultPhoto=0x7f06003a;
		public static final int pref_share_includeResultPhoto_summary=0x7f06003b;
		public static final int reminder_lite=0x7f06009c;
		public static final int resolve_auth=0x7f060052;
		public static final int resolve_diagram_changed=0x7f060050;
		public static final int resolve_edit=0x7f06003d;
		public static final int resolve_edit_customratio=0x7f060057;
		public static final int resolve_edit_diagraminfo=0x7f06003f;
		public static final int resolve_edit_iteminfo=0x7f060040;
		public static final int resolve_preferences=0x7f06004e;
		public static final int resolve_really_exit=0x7f060051;
		public static final int resolve_select_flickrimage=0x7f060058;
		public static final int resolve_select_powerratio=0x7f06004f;
		public static final int resolve_selectbackground=0x7f060044;
		public static final int resolve_selectbd=0x7f060042;
		public static final int resolve_selectcamera=0x7f060041;
		public static final int resolve_selecthotlight=0x7f06004c;
		public static final int resolve_selectmisc=0x7f06004b;
		public static final int resolve_selectmodel=0x7f06004a;
		public static final int resolve_selectpanel=0x7f060045;
		public static final int resolve_selectreflector=0x7f060046;
		public static final int resolve_selectsoftbox=0x7f060047;
		public static final int resolve_selectsortorder=0x7f060056;
		public static final int resolve_selectspeedlight=0x7f060048;
		public static final int resolve_selectstrobe=0x7f060043;
		public static final int resolve_selectumbrella=0x7f060049;
		public static final int resolve_send_email=0x7f06004d;
		public static final int resolve_set_flickr_streamname=0x7f060059;
		public static final int resolve_title=0x7f06003e;
		public static final int resolve_upload_facebook=0x7f060054;
		public static final int resolve_upload_flickr=0x7f060053;
		public static final int resolve_upload_twitter=0x7f060055;
		public static final int str_datestamp=0x7f0600a0;
		public static final int str_toast_dpad_rotate=0x7f0600a1;
		public static final int title_create=0x7f06005a;
		public static final int title_diagram=0x7f06005d;
		public static final int title_diagram_list=0x7f06005c;
		public static final int title_edit=0x7f06005b;
		public static final int title_edit_title=0x7f06005e;
	}
	public static final class styleable {
		/** The set of <code>&lt;com.admob.android.ads.AdView&gt;</code> tag's custom attributes.   
            @see #com_admob_android_ads_AdView_backgroundColor com.mivavik.studiobuddy:backgroundColor
            @see #com_admob_android_ads_AdView_primaryTextColor com.mivavik.studiobuddy:primaryTextColor
            @see #com_admob_android_ads_AdView_secondaryTextColor com.mivavik.studiobuddy:secondaryTextColor
            @see #com_admob_android_ads_AdView_keywords com.mivavik.studiobuddy:keywords
            @see #com_admob_android_ads_AdView_refreshInterval com.mivavik.studiobuddy:refreshInterval
           */
        public static final int[] com_admob_android_ads_AdView={
			0x7f010000, 0x7f010001, 0x7f010002, 0x7f010003,
			0x7f010004
		};
		/**  Custom attribute to set the background color   
          @attr name com.mivavik.studiobuddy:backgroundColor
        */
        public static final int com_admob_android_ads_AdView_backgroundColor=0;
		/**  Custom attribute to set the keywords   
          @attr name com.mivavik.studiobuddy:keywords
        */
        public static final int com_admob_android_ads_AdView_keywords=3;
		/**  Custom attribute to set the primary text color   
          @attr name com.mivavik.studiobuddy:primaryTextColor
        */
        public static final int com_admob_android_ads_AdView_primaryTextColor=1;
		/**  How often to refresh ads   
          @attr name com.mivavik.studiobuddy:refreshInterval
        */
        public static final int com_admob_android_ads_AdView_refreshInterval=4;
		/**  Custom attribute to set the second text color   
          @attr name com.mivavik.studiobuddy:secondaryTextColor
        */
        public static final int com_admob_android_ads_AdView_secondaryTextColor=2;
	};
}
