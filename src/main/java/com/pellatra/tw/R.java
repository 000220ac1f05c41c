package com.pellatra.tw;

public final class R {
    public static final class anim {
        public static final int popupwindow_in=0x7f040000;
        public static final int popupwindow_out=0x7f040001;
    }
    public static final class attr {
    }
    public static final class color {
        public static final int black=0x7f050007;
        public static final int browsetitle=0x7f050008;
        public static final int but=0x7f050003;
        public static final int crop__button_bar=0x7f050012;
        public static final int crop__button_text=0x7f050013;
        public static final int crop__selector_focused=0x7f050015;
        public static final int crop__selector_pressed=0x7f050014;
        public static final int disable=0x7f050005;
        public static final int grayFont=0x7f050002;
        public static final int info_list_bg=0x7f05000a;
        public static final int info_menu=0x7f05000e;
        public static final int info_space=0x7f05000b;
        public static final int info_tab_no=0x7f05000d;
        public static final int info_tab_yes=0x7f05000c;
        public static final int info_title=0x7f050009;
        public static final int line=0x7f050010;
        public static final int orange=0x7f050011;
        public static final int province_line_border=0x7f050006;
        public static final int red=0x7f05000f;
        public static final int transparent=0x7f050000;
        public static final int transparent1=0x7f050001;
        public static final int white=0x7f050004;
    }
    public static final class drawable {
        public static final int addworks=0x7f020000;
        public static final int alert_radius=0x7f020001;
        public static final int artworks_bg=0x7f020002;
        public static final int bg_edittext=0x7f020003;
        public static final int bg_edittext_focused=0x7f020004;
        public static final int bg_edittext_normal=0x7f020005;
        public static final int border=0x7f020006;
        public static final int button_disable=0x7f020007;
        public static final int button_jump=0x7f020008;
        public static final int button_radius=0x7f020009;
        public static final int delete=0x7f02000a;
        public static final int fanhui=0x7f02000b;
        public static final int guanbi=0x7f02000c;
        public static final int ic_launcher=0x7f02000d;
        public static final int jinru=0x7f02000e;
        public static final int jinru2=0x7f02000f;
        public static final int mima=0x7f020010;
        public static final int round_corners_layout=0x7f020011;
        public static final int share=0x7f020012;
        public static final int shouji=0x7f020013;
        public static final int view_works_shape=0x7f020014;
        public static final int view_works_shape2=0x7f020015;
        public static final int xiala=0x7f020016;
        public static final int yanjing2=0x7f020017;
        public static final int yonghuming=0x7f020018;
    }
    public static final class id {
        public static final int ScrollView=0x7f08001e;
        public static final int alertBtn=0x7f08001b;
        public static final int alertMsg=0x7f08001a;
        public static final int back=0x7f080031;
        public static final int backLayout=0x7f080030;
        public static final int btn_add=0x7f080002;
        public static final int btn_cancel=0x7f080009;
        public static final int btn_delete=0x7f080015;
        public static final int btn_login=0x7f080006;
        public static final int btn_logout=0x7f080001;
        public static final int btn_mainpic=0x7f080014;
        public static final int button_publish=0x7f08002d;
        public static final int cancelBtn=0x7f08001d;
        public static final int caozuo=0x7f080036;
        public static final int caozuoLayout=0x7f080035;
        public static final int caozuo_img=0x7f080037;
        public static final int comment_mask=0x7f080046;
        public static final int detail_text_id=0x7f080025;
        public static final int et_text=0x7f080024;
        public static final int et_text_id=0x7f080023;
        public static final int gap=0x7f08003e;
        public static final int headerBar=0x7f080040;
        public static final int image=0x7f08000a;
        public static final int image_remark=0x7f08000e;
        public static final int imagebrowlayout=0x7f08000f;
        public static final int img_share=0x7f080012;
        public static final int imgv=0x7f080003;
        public static final int indicator=0x7f080011;
        public static final int info_layout=0x7f080016;
        public static final int iv_user_head=0x7f080017;
        public static final int layout_publish_imgs=0x7f080026;
        public static final int loading=0x7f08000b;
        public static final int login_pwd_id=0x7f080005;
        public static final int login_user_name_id=0x7f080004;
        public static final int marginTop=0x7f080041;
        public static final int marginTop2=0x7f080042;
        public static final int mobile_val=0x7f08002c;
        public static final int okBtn=0x7f08001c;
        public static final int pagedh=0x7f080010;
        public static final int pager=0x7f08000c;
        public static final int pop_phone_layout_position=0x7f08001f;
        public static final int ppname_text_id=0x7f080021;
        public static final int ppname_val=0x7f080022;
        public static final int price_linear=0x7f080020;
        public static final int remark_layout=0x7f08000d;
        public static final int secProgressBar=0x7f080043;
        public static final int selectPhoto=0x7f080008;
        public static final int select_type_layout=0x7f08003a;
        public static final int select_type_linear=0x7f08002e;
        public static final int select_type_text=0x7f08003b;
        public static final int size_text_id=0x7f080029;
        public static final int size_val=0x7f08002a;
        public static final int sub_title=0x7f080034;
        public static final int swipe_container=0x7f080044;
        public static final int takePhoto=0x7f080007;
        public static final int title=0x7f080033;
        public static final int titleLayout=0x7f08002f;
        public static final int titleLinear=0x7f080032;
        public static final int tv_create_time=0x7f080018;
        public static final int tv_info_title=0x7f080013;
        public static final int tv_user_nick=0x7f080019;
        public static final int type_id=0x7f080038;
        public static final int type_linear=0x7f080027;
        public static final int type_title_id=0x7f080039;
        public static final int type_val=0x7f080028;
        public static final int userName=0x7f080000;
        public static final int username_val=0x7f08002b;
        public static final int view_type_layout=0x7f08003d;
        public static final int webview_main=0x7f08003f;
        public static final int wv_main2=0x7f080045;
        public static final int xiala=0x7f08003c;
    }
    public static final class layout {
        public static final int activity_index=0x7f030000;
        public static final int activity_main=0x7f030001;
        public static final int activity_selectphoto=0x7f030002;
        public static final int image_detail_fragment=0x7f030003;
        public static final int image_detail_pager=0x7f030004;
        public static final int layout_alert=0x7f030005;
        public static final int layout_confirm=0x7f030006;
        public static final int process=0x7f030007;
        public static final int publish_goods=0x7f030008;
        public static final int select_type=0x7f030009;
        public static final int titlebar=0x7f03000a;
        public static final int view_works_type=0x7f03000b;
        public static final int webview_main=0x7f03000c;
    }
    public static final class string {
        public static final int addText=0x7f060004;
        public static final int app_name=0x7f060000;
        public static final int cancel=0x7f060009;
        public static final int definite=0x7f06000a;
        public static final int delete=0x7f060010;
        public static final int hello_world=0x7f060001;
        public static final int img_desc=0x7f06000b;
        public static final int indexText=0x7f060006;
        public static final int log_out=0x7f06000c;
        public static final int loginText=0x7f060005;
        public static final int mainpic=0x7f06000f;
        public static final int passwordHint=0x7f060003;
        public static final int pz=0x7f060008;
        public static final int selectType=0x7f06000d;
        public static final int userNameHint=0x7f060002;
        public static final int viewpager_indicator=0x7f06000e;
        public static final int xc=0x7f060007;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f070000;
        public static final int AppTheme=0x7f070001;
        public static final int LodingDialog=0x7f070005;
        public static final int button=0x7f070003;
        public static final int demand_info=0x7f070006;
        public static final int info=0x7f070007;
        public static final int layout=0x7f070002;
        public static final int popupwindow=0x7f070004;
    }
}
