package de.brarivik.offlinechecklist;

public final class R {
    public static final class attr {
        public static final int deadlinePassedColor=0x7f020000;
        public static final int listItemActivatedColor=0x7f020001;
        public static final int listItemPressedColor=0x7f020002;
        public static final int toolbarColor=0x7f020003;
    }
    public static final class array {
        public static final int changelogDescriptions=0x7f010000;
        public static final int changelogReleaseDates=0x7f010001;
        public static final int changelogVersionNumbers=0x7f010002;
        public static final int changelogVersionTypes=0x7f010003;
    }
    public static final class color {
        public static final int deadlinePassedDark=0x7f030000;
        public static final int deadlinePassedLight=0x7f030001;
        public static final int listItemActivatedDark=0x7f030002;
        public static final int listItemActivatedLight=0x7f030003;
        public static final int listItemPressedDark=0x7f030004;
        public static final int listItemPressedLight=0x7f030005;
        public static final int toolBarDark=0x7f030006;
        public static final int toolBarLight=0x7f030007;
    }
    public static final class dimen {
        public static final int activity_horizontal_margin=0x7f040000;
        public static final int activity_vertical_margin=0x7f040001;
        public static final int checklist_column_margin=0x7f040002;
        public static final int dialogPadding=0x7f040003;
    }
    public static final class drawable {
        public static final int ic_app_logo=0x7f050000;
        public static final int ic_checkbox_marked_outline=0x7f050001;
        public static final int ic_chevron_right=0x7f050002;
        public static final int ic_content_copy=0x7f050003;
        public static final int ic_content_cut=0x7f050004;
        public static final int ic_content_paste=0x7f050005;
        public static final int ic_content_save=0x7f050006;
        public static final int ic_delete=0x7f050007;
        public static final int ic_file_download_outline=0x7f050008;
        public static final int ic_file_upload_outline=0x7f050009;
        public static final int ic_folder_outline=0x7f05000a;
        public static final int ic_help_circle_outline=0x7f05000b;
        public static final int ic_home=0x7f05000c;
        public static final int ic_information_outline=0x7f05000d;
        public static final int ic_pencil=0x7f05000e;
        public static final int ic_plus=0x7f05000f;
        public static final int ic_select_all=0x7f050010;
        public static final int ic_sort_variant=0x7f050011;
        public static final int listitem_background_selector=0x7f050012;
    }
    public static final class id {
        public static final int aboutAction=0x7f060000;
        public static final int activity_checklist=0x7f060001;
        public static final int addGroupAction=0x7f060002;
        public static final int addItemAction=0x7f060003;
        public static final int backupAction=0x7f060004;
        public static final int breadcrumbsBar=0x7f060005;
        public static final int checkBox=0x7f060006;
        public static final int contentLayout=0x7f060007;
        public static final int copySelectedItemsAction=0x7f060008;
        public static final int cutSelectedItemsAction=0x7f060009;
        public static final int datePicker=0x7f06000a;
        public static final int deadlineSwitch=0x7f06000b;
        public static final int deadlineTextView=0x7f06000c;
        public static final int debugInfoAction=0x7f06000d;
        public static final int deleteItemAction=0x7f06000e;
        public static final int deleteSelectedGroupsAction=0x7f06000f;
        public static final int deleteSelectedItemsAction=0x7f060010;
        public static final int descriptionTextView=0x7f060011;
        public static final int detailsEditText=0x7f060012;
        public static final int detailsImageView=0x7f060013;
        public static final int divider3=0x7f060014;
        public static final int editGroupsAction=0x7f060015;
        public static final int editItemAction=0x7f060016;
        public static final int entriesTextView=0x7f060017;
        public static final int foldersTextView=0x7f060018;
        public static final int groupSpinner=0x7f060019;
        public static final int helpAction=0x7f06001a;
        public static final int iconImageView=0x7f06001b;
        public static final int itemCheckBox=0x7f06001c;
        public static final int itemProgressBar=0x7f06001d;
        public static final int itemProgressLayout=0x7f06001e;
        public static final int itemProgressTextView=0x7f06001f;
        public static final int itemTitleTextView=0x7f060020;
        public static final int item_activity_layout=0x7f060021;
        public static final int listView=0x7f060022;
        public static final int multiCountLabelTextView=0x7f060023;
        public static final int multiCountTextView=0x7f060024;
        public static final int multiHelpButton=0x7f060025;
        public static final int multiLayout=0x7f060026;
        public static final int multiPreviewButton=0x7f060027;
        public static final int multiSwitch=0x7f060028;
        public static final int noItemsTextView=0x7f060029;
        public static final int option_addEntry=0x7f06002a;
        public static final int option_addFolder=0x7f06002b;
        public static final int option_createBackup=0x7f06002c;
        public static final int option_restoreBackup=0x7f06002d;
        public static final int pasteItemsAction=0x7f06002e;
        public static final int progressBar=0x7f06002f;
        public static final int request_addEntry=0x7f060030;
        public static final int request_addFolder=0x7f060031;
        public static final int request_editEntry=0x7f060032;
        public static final int request_editFolder=0x7f060033;
        public static final int request_editGroups=0x7f060034;
        public static final int request_pickCreateBackupURI=0x7f060035;
        public static final int request_pickExportURI=0x7f060036;
        public static final int request_pickImportURI=0x7f060037;
        public static final int request_pickRestoreBackupURI=0x7f060038;
        public static final int selectAllGroupsAction=0x7f060039;
        public static final int selectAllItemsAction=0x7f06003a;
        public static final int setSortOrderAction=0x7f06003b;
        public static final int sortOrderByDeadlineRadioButton=0x7f06003c;
        public static final int sortOrderByTitleRadioButton=0x7f06003d;
        public static final int textView=0x7f06003e;
        public static final int textView2=0x7f06003f;
        public static final int timePicker=0x7f060040;
        public static final int titleEditText=0x7f060041;
        public static final int titleTextView=0x7f060042;
        public static final int toggleDarkThemeAction=0x7f060043;
        public static final int toolbar=0x7f060044;
    }
    public static final class layout {
        public static final int checklist_activity_layout=0x7f070000;
        public static final int checklist_item_layout=0x7f070001;
        public static final int group_dialog_layout=0x7f070002;
        public static final int group_item_layout=0x7f070003;
        public static final int group_spinner_item_layout=0x7f070004;
        public static final int group_spinner_listitem_layout=0x7f070005;
        public static final int groups_activity_layout=0x7f070006;
        public static final int item_activity_layout=0x7f070007;
        public static final int option_dialog_divider_layout=0x7f070008;
        public static final int option_dialog_item_layout=0x7f070009;
        public static final int option_dialog_layout=0x7f07000a;
        public static final int sortorder_selection_dialog_layout=0x7f07000b;
    }
    public static final class menu {
        public static final int checklist_activity_menu=0x7f080000;
        public static final int checklist_cab_menu=0x7f080001;
        public static final int groups_activity_menu=0x7f080002;
        public static final int groups_cab_menu=0x7f080003;
        public static final int item_activity_menu=0x7f080004;
    }
    public static final class mipmap {
        public static final int ic_launcher=0x7f090000;
    }
    public static final class plurals {
        public static final int db_copyOK=0x7f0a0000;
        public static final int db_moveOK=0x7f0a0001;
        public static final int deadlineUnitDays=0x7f0a0002;
        public static final int deadlineUnitHours=0x7f0a0003;
        public static final int deadlineUnitMinutes=0x7f0a0004;
        public static final int multiPreviewDialogGeneratedItems=0x7f0a0005;
        public static final int multiPreviewDialogMoreItems=0x7f0a0006;
        public static final int selectedGroupCount=0x7f0a0007;
        public static final int selectedItemCount=0x7f0a0008;
    }
    public static final class raw {
        public static final int copyright_icons_andrews=0x7f0b0000;
        public static final int copyright_icons_google=0x7f0b0001;
    }
    public static final class string {
        public static final int about_details=0x7f0c0000;
        public static final int action_about=0x7f0c0001;
        public static final int action_add=0x7f0c0002;
        public static final int action_backup=0x7f0c0003;
        public static final int action_copy=0x7f0c0004;
        public static final int action_cut=0x7f0c0005;
        public static final int action_delete=0x7f0c0006;
        public static final int action_edit=0x7f0c0007;
        public static final int action_editGroups=0x7f0c0008;
        public static final int action_paste=0x7f0c0009;
        public static final int action_selectAll=0x7f0c000a;
        public static final int action_toggleDarkTheme=0x7f0c000b;
        public static final int app_name=0x7f0c000c;
        public static final int button_back=0x7f0c000d;
        public static final int button_cancel=0x7f0c000e;
        public static final int button_continue=0x7f0c000f;
        public static final int button_delete=0x7f0c0010;
        public static final int button_discard=0x7f0c0011;
        public static final int button_edit=0x7f0c0012;
        public static final int button_errorReport=0x7f0c0013;
        public static final int button_no=0x7f0c0014;
        public static final int button_ok=0x7f0c0015;
        public static final int button_save=0x7f0c0016;
        public static final int button_send=0x7f0c0017;
        public static final int button_yes=0x7f0c0018;
        public static final int ca_detailsImageDescription=0x7f0c0019;
        public static final int ca_helpDialogMessage=0x7f0c001a;
        public static final int ca_itemDetailsDeadline=0x7f0c001b;
        public static final int changelogDescription_1=0x7f0c001c;
        public static final int changelogDescription_2=0x7f0c001d;
        public static final int changelogDescription_3=0x7f0c001e;
        public static final int changelogDescription_4=0x7f0c001f;
        public static final int changelogDescription_5=0x7f0c0020;
        public static final int changelogDescription_6=0x7f0c0021;
        public static final int changelogDescription_7=0x7f0c0022;
        public static final int changelogDescription_8=0x7f0c0023;
        public static final int changelogDialogMessage=0x7f0c0024;
        public static final int changelogDialogTitle=0x7f0c0025;
        public static final int changelogVersionString=0x7f0c0026;
        public static final int db_NestedMoveNotAllowedError=0x7f0c0027;
        public static final int db_insertNestedItemDuplicateError=0x7f0c0028;
        public static final int deadlineIn=0x7f0c0029;
        public static final int deadlineSince=0x7f0c002a;
        public static final int deadlineToday=0x7f0c002b;
        public static final int deadlineTomorrow=0x7f0c002c;
        public static final int deadlineYesterday=0x7f0c002d;
        public static final int deleteEntryDialogMessage=0x7f0c002e;
        public static final int deleteEntryDialogTitle=0x7f0c002f;
        public static final int deleteFolderDialogMessage=0x7f0c0030;
        public static final int deleteFolderDialogTitle=0x7f0c0031;
        public static final int deleteSelectedItemsDialogMessage=0x7f0c0032;
        public static final int deleteSelectedItemsDialogTitle=0x7f0c0033;
        public static final int dialog_listenerNotFound=0x7f0c0034;
        public static final int err_duplicateTitle=0x7f0c0035;
        public static final int err_general=0x7f0c0036;
        public static final int err_groupTitleEmpty=0x7f0c0037;
        public static final int groupsActivityTitle=0x7f0c0038;
        public static final int helpAction=0x7f0c0039;
        public static final int hint_details=0x7f0c003a;
        public static final int hint_title=0x7f0c003b;
        public static final int ia_checkbox_checked_date=0x7f0c003c;
        public static final int ia_checkbox_not_checked=0x7f0c003d;
        public static final int ia_deadlineSwitch=0x7f0c003e;
        public static final int ia_deleteItemAction=0x7f0c003f;
        public static final int ia_helpAction=0x7f0c0040;
        public static final int ia_helpDialogAddEntryMessage=0x7f0c0041;
        public static final int ia_helpDialogAddFolderMessage=0x7f0c0042;
        public static final int ia_helpDialogEditEntryMessage=0x7f0c0043;
        public static final int ia_helpDialogEditFolderMessage=0x7f0c0044;
        public static final int ia_helpMultiDialogMessage=0x7f0c0045;
        public static final int ia_helpMultiDialogTitle=0x7f0c0046;
        public static final int ia_multiCountLabelTextView=0x7f0c0047;
        public static final int ia_multiHelpButton=0x7f0c0048;
        public static final int ia_multiPreviewButton=0x7f0c0049;
        public static final int ia_multiSwitch=0x7f0c004a;
        public static final int initialCategoryTitle=0x7f0c004b;
        public static final int label_entryCount=0x7f0c004c;
        public static final int label_folderCount=0x7f0c004d;
        public static final int messageDialog_unhandledDialogID=0x7f0c004e;
        public static final int modeAddEntry=0x7f0c004f;
        public static final int modeAddFolder=0x7f0c0050;
        public static final int modeEditEntry=0x7f0c0051;
        public static final int modeEditFolder=0x7f0c0052;
        public static final int msg_createBackupFailed=0x7f0c0053;
        public static final int msg_createBackupSuccessful=0x7f0c0054;
        public static final int msg_deleteSelectedGroups=0x7f0c0055;
        public static final int msg_deleteSelectedGroupsForbidden=0x7f0c0056;
        public static final int msg_errorReportIntro=0x7f0c0057;
        public static final int msg_folderEmpty=0x7f0c0058;
        public static final int msg_groupsActivityHelp=0x7f0c0059;
        public static final int msg_none=0x7f0c005a;
        public static final int msg_restoreBackupFailed=0x7f0c005b;
        public static final int msg_restoreBackupOverwriteWarning=0x7f0c005c;
        public static final int msg_restoreBackupSuccessful=0x7f0c005d;
        public static final int multiLabelTooManyItems=0x7f0c005e;
        public static final int optionDesc_addEntry=0x7f0c005f;
        public static final int optionDesc_addFolder=0x7f0c0060;
        public static final int optionDesc_createBackup=0x7f0c0061;
        public static final int optionDesc_restoreBackup=0x7f0c0062;
        public static final int optionTitle_addEntry=0x7f0c0063;
        public static final int optionTitle_addFolder=0x7f0c0064;
        public static final int optionTitle_createBackup=0x7f0c0065;
        public static final int optionTitle_restoreBackup=0x7f0c0066;
        public static final int saveChangesDialogMessage=0x7f0c0067;
        public static final int saveChangesDialogTitle=0x7f0c0068;
        public static final int saveErrorEmptyTitleDialogMessage=0x7f0c0069;
        public static final int saveErrorTooManyItemsDialogMessage=0x7f0c006a;
        public static final int setSortOrderAction=0x7f0c006b;
        public static final int sortOrderByDeadline=0x7f0c006c;
        public static final int sortOrderByTitle=0x7f0c006d;
        public static final int sortOrderDialogTitle=0x7f0c006e;
        public static final int title_addGroup=0x7f0c006f;
        public static final int title_backup=0x7f0c0070;
        public static final int title_createBackup=0x7f0c0071;
        public static final int title_deleteSelectedGroups=0x7f0c0072;
        public static final int title_deleteSelectedGroupsForbidden=0x7f0c0073;
        public static final int title_editGroup=0x7f0c0074;
        public static final int title_error=0x7f0c0075;
        public static final int title_help=0x7f0c0076;
        public static final int title_restoreBackup=0x7f0c0077;
        public static final int toast_createBackupCanceled=0x7f0c0078;
        public static final int toast_emailErrorReportFailed=0x7f0c0079;
        public static final int toast_moveNestedItemsCancelled=0x7f0c007a;
        public static final int toast_restoreBackupCanceled=0x7f0c007b;
    }
    public static final class style {
        public static final int DarkTheme=0x7f0d0000;
        public static final int LightTheme=0x7f0d0001;
    }
}
