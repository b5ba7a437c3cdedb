package org.welbeza.android.txt;

/**
 * Auto-generated code. Please don't touch !!!!
 */
public final class R {
	public static final class anim {
		public static final int slide_in_from_left=0x7f040000;
		public static final int slide_in_from_right=0x7f040001;
		public static final int slide_out_left=0x7f040002;
		public static final int slide_out_right=0x7f040003;
	}
	public static final class array {
		public static final int fileEndingAudio=0x7f050002;
		public static final int fileEndingChm=0x7f050005;
		public static final int fileEndingImage=0x7f050001;
		public static final int fileEndingPackage=0x7f050003;
		public static final int fileEndingText=0x7f050000;
		public static final int fileEndingWebText=0x7f050004;
	}
	public static final class attr {
		public static final int backgroundColor=0x7f010001;
		public static final int isGoneWithoutAd=0x7f010005;
		public static final int keywords=0x7f010003;
		public static final int refreshInterval=0x7f010004;
		public static final int testing=0x7f010000;
		public static final int textColor=0x7f010002;
	}
	public static final class drawable {
		public static final int alert_dialog_icon=0x7f020000;
		public static final int audio=0x7f020001;
		public static final int back=0x7f020002;
		public static final int bookmark=0x7f020003;
		public static final int bookmarkitem=0x7f020004;
		public static final int charset=0x7f020005;
		public static final int chm=0x7f020006;
		public static final int deletebookmark=0x7f020007;
		public static final int expand=0x7f020008;
		public static final int file=0x7f020009;
		public static final int folder=0x7f02000a;
		public static final int history=0x7f02000b;
		public static final int home=0x7f02000c;
		public static final int icon=0x7f02000d;
		public static final int image=0x7f02000e;
		public static final int minus=0x7f02000f;
		public static final int next=0x7f020010;
		public static final int orientation=0x7f020011;
		public static final int packed=0x7f020012;
		public static final int pageprogress=0x7f020013;
		public static final int plus=0x7f020014;
		public static final int prev=0x7f020015;
		public static final int search=0x7f020016;
		public static final int settings=0x7f020017;
		public static final int text=0x7f020018;
		public static final int uponelevel=0x7f020019;
		public static final int webtext=0x7f02001a;
	}
	public static final class id {
		public static final int AddBookmarkBarLinearLayout=0x7f080000;
		public static final int AddBookmarkButton=0x7f080002;
		public static final int BookmarkDescriptionEditText=0x7f080001;
		public static final int BookmarkListView=0x7f080004;
		public static final int FileImageView=0x7f080006;
		public static final int FileNameTextView=0x7f080008;
		public static final int FileSizeTextView=0x7f080007;
		public static final int FirstListView=0x7f08000c;
		public static final int FirstView=0x7f08000b;
		public static final int KeywordEditText=0x7f080019;
		public static final int LinearLayout01=0x7f080013;
		public static final int LinearLayout02=0x7f080017;
		public static final int LinearLayout03=0x7f08000e;
		public static final int MainViewFlipper=0x7f08000a;
		public static final int PageSeekBar=0x7f08001d;
		public static final int PageSeekLinearLayout=0x7f08001b;
		public static final int RelativeLayout01=0x7f080005;
		public static final int ReturnButton=0x7f08000f;
		public static final int SearchTextView=0x7f080010;
		public static final int SecondListView=0x7f080011;
		public static final int SecondView=0x7f08000d;
		public static final int TextView01=0x7f080014;
		public static final int TextView02=0x7f080015;
		public static final int TextView03=0x7f080018;
		public static final int View01=0x7f080003;
		public static final int View02=0x7f080016;
		public static final int ZoomIn=0x7f08001c;
		public static final int ZoomOut=0x7f08001e;
		public static final int ad_filebrowser=0x7f080009;
		public static final int bookmarklist=0x7f080020;
		public static final int colorsetting=0x7f080029;
		public static final int history=0x7f080021;
		public static final int pageprogress=0x7f080024;
		public static final int pagingtipwindow=0x7f080012;
		public static final int searchbook=0x7f080022;
		public static final int textlinearlayout=0x7f08001a;
		public static final int txtbookmark=0x7f080027;
		public static final int txtencoding=0x7f080028;
		public static final int txtnext=0x7f080025;
		public static final int txtorientation=0x7f080026;
		public static final int txtprev=0x7f080023;
		public static final int wv=0x7f08001f;
	}
	public static final class layout {
		public static final int bookmarklist=0x7f030000;
		public static final int fileitem=0x7f030001;
		public static final int main=0x7f030002;
		public static final int pagingtipviewer=0x7f030003;
		public static final int searchbook=0x7f030004;
		public static final int textviewer=0x7f030005;
	}
	public static final class menu {
		public static final int main_view_menu=0x7f070000;
		public static final int txtviewer_menu=0x7f070001;
	}
	public static final class string {
		public static final int add_bookmark=0x7f060027;
		public static final int add_bookmark_hint=0x7f060028;
		public static final int all_files=0x7f060009;
		public static final int alreadyfirstpage=0x7f060017;
		public static final int alreadylastpage=0x7f060018;
		public static final int app_name=0x7f060000;
		public static final int arabic_encoding=0x7f06003a;
		public static final int arabic_win_encoding=0x7f06003b;
		public static final int book_files_only=0x7f060006;
		public static final int bookmark=0x7f060026;
		public static final int bookmark_already_exist=0x7f06002a;
		public static final int bookmark_null=0x7f06002b;
		public static final int bookmark_title=0x7f060029;
		public static final int cancel_button=0x7f06000f;
		public static final int color_setting=0x7f060044;
		public static final int color_setting_1=0x7f060045;
		public static final int color_setting_2=0x7f060046;
		public static final int current_dir=0x7f060005;
		public static final int cyrillic_encoding=0x7f060038;
		public static final int cyrillic_win_encoding=0x7f060039;
		public static final int delete_button=0x7f06000e;
		public static final int ebook_file_not_exist=0x7f06000a;
		public static final int enter_search_keyword=0x7f06001b;
		public static final int file_grid_view_menu_item=0x7f060008;
		public static final int file_list_view_menu_item=0x7f060007;
		public static final int greek_encoding=0x7f06003c;
		public static final int greek_win_encoding=0x7f06003d;
		public static final int hebrew_encoding=0x7f06003e;
		public static final int hebrew_win_encoding=0x7f06003f;
		public static final int history=0x7f060024;
		public static final int japanese_encoding=0x7f060034;
		public static final int japanese_win_encoding=0x7f060035;
		public static final int keyword_hint=0x7f06001c;
		public static final int korean_encoding=0x7f060036;
		public static final int korean_win_encoding=0x7f060037;
		public static final int loading_book_tip=0x7f060015;
		public static final int loading_page_tip=0x7f060016;
		public static final int navigate_to_last_url_confirmation=0x7f060014;
		public static final int next_page=0x7f060012;
		public static final int next_region=0x7f060002;
		public static final int not_ebook_file=0x7f06000b;
		public static final int ok_button=0x7f06000c;
		public static final int open_book_confirmation=0x7f06001d;
		public static final int open_book_confirmation_title=0x7f06001e;
		public static final int open_button=0x7f06000d;
		public static final int opening_another_book=0x7f060022;
		public static final int orientation_title=0x7f060010;
		public static final int page_region=0x7f060003;
		public static final int pageprogress=0x7f060023;
		public static final int prev_page=0x7f060013;
		public static final int prev_region=0x7f060001;
		public static final int rename_confirmation_title_dir=0x7f060020;
		public static final int rename_confirmation_title_file=0x7f06001f;
		public static final int rename_hint=0x7f060021;
		public static final int schinese_2312_encoding=0x7f060031;
		public static final int schinese_encoding=0x7f060030;
		public static final int search_book_in_dir=0x7f06001a;
		public static final int search_book_title=0x7f060019;
		public static final int searchbookwith=0x7f060025;
		public static final int select_operation=0x7f060011;
		public static final int tchinese_encoding=0x7f060032;
		public static final int tchinese_hk_encoding=0x7f060033;
		public static final int text_encoding=0x7f06002c;
		public static final int thai_win_encoding=0x7f060042;
		public static final int turkish_encoding=0x7f060040;
		public static final int turkish_win_encoding=0x7f060041;
		public static final int up_one_level=0x7f060004;
		public static final int utf8_encoding=0x7f06002d;
		public static final int vietnamese_win_encoding=0x7f060043;
		public static final int western_encoding=0x7f06002e;
		public static final int western_win_encoding=0x7f06002f;
	}
	public static final class styleable {
		public static final int com_admob_android_ads_AdView_backgroundColor=1;
		public static final int com_admob_android_ads_AdView_isGoneWithoutAd=5;
		public static final int com_admob_android_ads_AdView_keywords=3;
		public static final int com_admob_android_ads_AdView_refreshInterval=4;
		public static final int com_admob_android_ads_AdView_testing=0;
		public static final int com_admob_android_ads_AdView_textColor=2;
		public static final int[] com_admob_android_ads_AdView={
			0x7f010000, 0x7f010001, 0x7f010002, 0x7f010003,
			0x7f010004, 0x7f010005
		};
	}
}
