package com.android.ezpark;

public final class R {
    public static final class attr {
    }
    public static final class color {
        public static final int textview_color=0x7f060000;
    }
    public static final class drawable {
        public static final int bline=0x7f020000;
        public static final int botomline=0x7f020001;
        public static final int bottom_line=0x7f020002;
        public static final int btn_search=0x7f020003;
        public static final int current=0x7f020004;
        public static final int good0=0x7f020005;
        public static final int good1=0x7f020006;
        public static final int good2=0x7f020007;
        public static final int good3=0x7f020008;
        public static final int good4=0x7f020009;
        public static final int good5=0x7f02000a;
        public static final int icon=0x7f02000b;
        public static final int line=0x7f02000c;
        public static final int link_normal=0x7f02000d;
        public static final int link_pressed=0x7f02000e;
        public static final int link_selected=0x7f02000f;
        public static final int link_selecter=0x7f020010;
        public static final int location=0x7f020011;
        public static final int marker=0x7f020012;
        public static final int parkpic_frame=0x7f020013;
        public static final int parkpic_loading=0x7f020014;
        public static final int tab_add=0x7f020015;
        public static final int tab_add_selected=0x7f020016;
        public static final int tab_add_unselected=0x7f020017;
        public static final int tab_bottom_border=0x7f020018;
        public static final int tab_city=0x7f020019;
        public static final int tab_city_selected=0x7f02001a;
        public static final int tab_city_unselected=0x7f02001b;
        public static final int tab_nearby=0x7f02001c;
        public static final int tab_nearby_selected=0x7f02001d;
        public static final int tab_nearby_unselected=0x7f02001e;
        public static final int tab_pressed=0x7f02001f;
        public static final int tab_search=0x7f020020;
        public static final int tab_search_selected=0x7f020021;
        public static final int tab_search_unselected=0x7f020022;
        public static final int tab_selected=0x7f020023;
        public static final int tab_selecter=0x7f020024;
        public static final int tab_unselected=0x7f020025;
        public static final int titlebar=0x7f020026;
    }
    public static final class id {
        public static final int btn_add=0x7f070008;
        public static final int btn_bzmap=0x7f070007;
        public static final int btnretry=0x7f07000e;
        public static final int capparkgood=0x7f070020;
        public static final int carpark_address=0x7f070003;
        public static final int carpark_detail=0x7f070006;
        public static final int carpark_name=0x7f070002;
        public static final int carpark_phone=0x7f070004;
        public static final int carpark_price=0x7f070005;
        public static final int carparkadd=0x7f070025;
        public static final int carparkdetail=0x7f07002a;
        public static final int carparkentry=0x7f070026;
        public static final int carparkimg=0x7f070021;
        public static final int carparkname=0x7f07001f;
        public static final int carparkprice=0x7f070027;
        public static final int carparkphone=0x7f070028;
        public static final int carparknum=0x7f070029;
        public static final int carparkowner=0x7f070024;
        public static final int showpic=0x7f070023;
        public static final int uploadpic=0x7f070022;
        public static final int carparkqne=0x7f07002c;
        public static final int carparkqnev=0x7f07002b;
        public static final int carparkxfjm=0x7f07002e;
        public static final int carparkxfjmv=0x7f07002d;
        public static final int cityname=0x7f070015;
        public static final int cmtlayout=0x7f070019;
        public static final int commentcontent=0x7f07000b;
        public static final int commentdate=0x7f070018;
        public static final int commentgood=0x7f070017;
        public static final int commentuser=0x7f070016;
        public static final int gaddcomment=0x7f070009;
        public static final int gallery=0x7f070011;
        public static final int glogin=0x7f070033;
        public static final int goline=0x7f070045;
        public static final int gregister=0x7f070046;
        public static final int imageswitcher=0x7f070010;
        public static final int list_progress=0x7f070030;
        public static final int list_text=0x7f070031;
        public static final int listcontent=0x7f070037;
        public static final int listview=0x7f07003b;
        public static final int loaderr=0x7f070032;
        public static final int loaderror=0x7f07000d;
        public static final int loading=0x7f07002f;
        public static final int loadingtips=0x7f07000c;
        public static final int mapview=0x7f070012;
        public static final int mylocation_area=0x7f07003d;
        public static final int mylocation_prsbar=0x7f07003c;
        public static final int mylocation_text=0x7f07003e;
        public static final int nocmtstips=0x7f07001c;
        public static final int noparkstips=0x7f07003a;
        public static final int notips=0x7f07000f;
        public static final int parkaddress=0x7f070041;
        public static final int parkcomments_btn=0x7f07001a;
        public static final int parkcomments_list=0x7f07001d;
        public static final int parkimg=0x7f07003f;
        public static final int parkmapview=0x7f070044;
        public static final int parkname=0x7f070040;
        public static final int parkprice=0x7f070043;
        public static final int parkscope=0x7f070042;
        public static final int password=0x7f070035;
        public static final int reg=0x7f070036;
        public static final int resetlatlng=0x7f070014;
        public static final int scopelist=0x7f070038;
        public static final int scorelist=0x7f07000a;
        public static final int scrollview=0x7f070001;
        public static final int sendmsg=0x7f070000;
        public static final int sortlist=0x7f070039;
        public static final int submiterr=0x7f07001b;
        public static final int submitlatlng=0x7f070013;
        public static final int title=0x7f07004a;
        public static final int useremail=0x7f070034;
        public static final int search_button=0x7f070049;
        public static final int search_input=0x7f070048;
        public static final int username=0x7f070047;
        public static final int viewdetail=0x7f07001e;
    }
    public static final class layout {
        public static final int aboutus=0x7f030000;
        public static final int add=0x7f030001;
        public static final int addcomment=0x7f030002;
        public static final int allarea=0x7f030003;
        public static final int allpic=0x7f030004;
        public static final int bzmap=0x7f030005;
        public static final int city_list=0x7f030006;
        public static final int comment=0x7f030007;
        public static final int commentlist=0x7f030008;
        public static final int detail=0x7f030009;
        public static final int list_footer_more=0x7f03000a;
        public static final int listview_footer=0x7f03000b;
        public static final int listview_header=0x7f03000c;
        public static final int login=0x7f03000d;
        public static final int main=0x7f03000e;
        public static final int nearby=0x7f03000f;
        public static final int parkdetail=0x7f030010;
        public static final int parklist=0x7f030011;
        public static final int parkmap=0x7f030012;
        public static final int register=0x7f030013;
        public static final int search=0x7f030014;
        public static final int search_result=0x7f030015;
        public static final int select_city=0x7f030016;
    }
    public static final class string {
        public static final int app_name=0x7f050000;
        public static final int city_beijing=0x7f050002;
        public static final int city_shanghai=0x7f050001;
        public static final int label_add=0x7f050003;
        public static final int carpark_name=0x7f050004;
        public static final int carpark_address=0x7f050005;
        public static final int carpark_closeroad=0x7f050006;
        public static final int carpark_phone=0x7f050007;
        public static final int carpark_entry=0x7f050008;
        public static final int carpark_price=0x7f050009;
        public static final int carpark_num=0x7f05000a;
        public static final int carpark_detail=0x7f05000b;
        public static final int btn_bzmap=0x7f05000c;
        public static final int btn_add=0x7f05000d;
        public static final int btn_search=0x7f05000e;
        public static final int tips_search=0x7f05000f;
        public static final int title_loading=0x7f050010;
        public static final int tips_loading=0x7f050011;
        public static final int tab_search=0x7f050012;
        public static final int tab_nearby=0x7f050013;
        public static final int tab_add=0x7f050014;
        public static final int tab_city=0x7f050015;
    }
    public static final class style {
        public static final int text=0x7f040000;
        public static final int textwhite=0x7f040001;
        public static final int textlink=0x7f040002;
    }
    public static final class styleable {
        public static final int[] Gallery = {
            0x0101004c
        };
        /** Offset of android:galleryItemBackground in the {@link #Gallery} array. */
        public static final int Gallery_android_galleryItemBackground = 0;
    };
}
