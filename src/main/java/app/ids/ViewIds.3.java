package app.ids;

/**
 * Holds one int constant per view name. The fields are ordered by name in plain character order:
 * upper-case letters sort before the underscore, so layoutButton comes before layout_ascKey.
 * Wherever a field has a value, that value is larger than every assigned value above it, so no two
 * assigned values are equal. A field added out of name order, or given a value out of sequence,
 * breaks both the ordering and that guarantee.
 */
public final class ViewIds {
    public static final int iv_title_share;
    public static final int iv_tool_file;
    public static final int iv_tool_file_new;
    public static final int iv_user_dlp;
    public static final int iv_video_duration;
    public static final int iv_vote_launcher;
    public static final int iv_vote_running_status;
    public static final int iv_vote_type_select;
    public static final int iv_voter;
    public static final int join_server_btn;
    /**
     * Assigned values track the field's position. Each step down the list adds one, counting
     * fields with no initializer too. For example, journal here is 2131297494, and labeled, six
     * fields further down, is 2131297500. Between them, key_countdown_name has no value written
     * but occupies 2131297499 in that count.
     */
    public static final int journal = 2131297494;
    public static final int journalCheck = 2131297495;
    public static final int journalContent = 2131297496;
    public static final int jumpToEnd = 2131297497;
    /**
     * jumpToEnd and jumpToStart sit next to each other only because of name order. Their values,
     * 2131297497 and 2131297498, say nothing about how the two relate.
     */
    public static final int jumpToStart = 2131297498;
    public static final int key_countdown_name;
    public static final int labeled = 2131297500;
    public static final int lan_cn;
    public static final int lan_cn_icon;
    public static final int lan_en;
    public static final int lan_en_icon;
    public static final int lan_hk;
    public static final int lan_hk_icon;
    public static final int lan_layout;
    public static final int lan_save;
    public static final int lan_setting;
    public static final int lan_system;
    public static final int lan_system_icon;
    public static final int lan_vn;
    public static final int lan_vn_icon;
    public static final int last_msg_time_txt;
    public static final int last_msg_txt;
    public static final int last_select_day = 2131297516;
    public static final int last_select_day_ignore_current = 2131297517;
    public static final int launch_product_query = 2131297518;
    public static final int launcherBG;
    /**
     * layout, 2131297520, is a field in its own right. It is unrelated by value to ll_layout,
     * 2131297636, and to the many layout_ fields.
     */
    public static final int layout = 2131297520;
    /**
     * layoutApproval and mLayoutApproval, further down, are two different fields. They are not
     * spellings of one id.
     */
    public static final int layoutApproval;
    public static final int layoutButton;
    public static final int layout_ascKey;
    public static final int layout_asimid;
    public static final int layout_aspect_ratio = 2131297525;
    public static final int layout_back;
    public static final int layout_btn = 2131297527;
    public static final int layout_cellphone;
    public static final int layout_dep = 2131297529;
    public static final int layout_email_address;
    public static final int layout_forpushstatus = 2131297531;
    public static final int layout_label;
    public static final int layout_left_image_bg;
    public static final int layout_left_la = 2131297534;
    public static final int layout_left_video_bg;
    public static final int layout_location;
    /**
     * layout_main, 2131297537, is not the same constant as main_layout or mainLayout further down.
     */
    public static final int layout_main = 2131297537;
    public static final int layout_org;
    public static final int layout_read_screenshot_punish_layout;
    public static final int layout_right_image_bg;
    public static final int layout_right_video_bg;
    public static final int layout_rotate_wheel = 2131297542;
    public static final int layout_scale_wheel = 2131297543;
    public static final int layout_screenshot_punish_layout;
    public static final int layout_tab_jwmx;
    public static final int left = 2131297546;
    public static final int leftToRight = 2131297547;
    public static final int left_bar = 2131297548;
    public static final int left_burn_title;
    public static final int left_call_view;
    public static final int left_file_cont = 2131297551;
    public static final int left_file_icon;
    public static final int left_filename;
    public static final int left_filesize;
    public static final int left_filestate;
    public static final int left_msg_nickname_file;
    public static final int left_security_img;
    public static final int left_time;
    /**
     * Only one field sits between light at 2131297561 and line1 at 2131297563. That blank-valued
     * field, line, is the only one that can fall in the gap, so the one-per-field count holds
     * across this stretch.
     */
    public static final int light = 2131297561;
    public static final int line;
    public static final int line1 = 2131297563;
    public static final int line3 = 2131297564;
    public static final int line_above_btn = 2131297565;
    public static final int line_between_two_btn = 2131297566;
    public static final int line_bottom;
    public static final int line_top;
    public static final int linear = 2131297569;
    public static final int linearLayout = 2131297570;
    public static final int linkButton;
    public static final int list;
    public static final int listMode = 2131297573;
    public static final int listView;
    public static final int list_display_user_layout = 2131297575;
    public static final int list_display_user_list;
    public static final int list_item = 2131297577;
    /**
     * ll is a distinct constant from ll_2, ll_s and the other ll_ fields. Only the exact name
     * selects this entry.
     */
    public static final int ll;
    public static final int llAllSendCard;
    public static final int llAllowMembersVote;
    public static final int llAttach;
    public static final int llForbiddenBurn;
    public static final int llForbiddenCheckGroupMemInfo;
    public static final int llFull = 2131297584;
    public static final int llLogin = 2131297585;
    public static final int llReceipts = 2131297586;
    public static final int llScreenPunish;
    public static final int llSendBurnReceipt = 2131297588;
    public static final int ll_2;
    public static final int ll_about_asim;
    public static final int ll_add_friend = 2131297591;
    public static final int ll_add_operation;
    public static final int ll_additional;
    public static final int ll_address;
    public static final int ll_akid;
    public static final int ll_alphabetic;
    public static final int ll_axt_calculator;
    public static final int ll_bds = 2131297598;
    public static final int ll_before_download;
    public static final int ll_bot;
    public static final int ll_bot_org;
    public static final int ll_bottom = 2131297602;
    public static final int ll_bottom_layout;
    public static final int ll_button;
    public static final int ll_buy_enterprise;
    public static final int ll_ca_info;
    public static final int ll_card_view;
    public static final int ll_channel;
    public static final int ll_channel_org;
    public static final int ll_check;
    public static final int ll_custom_new;
    public static final int ll_download = 2131297612;
    public static final int ll_download_record;
    public static final int ll_downloading;
    public static final int ll_email_address;
    public static final int ll_empty;
    public static final int ll_ep_call;
    public static final int ll_facechoose;
    public static final int ll_favorite;
    public static final int ll_file_op;
    public static final int ll_file_view;
    public static final int ll_group_info_all;
    public static final int ll_group_info_enter;
    public static final int ll_group_info_owner;
    public static final int ll_group_info_prohibited;
    public static final int ll_group_info_publish;
    public static final int ll_group_info_publish_read;
    public static final int ll_group_info_remote_burn;
    public static final int ll_group_info_search_by_asid;
    public static final int ll_group_nickname_prohibited;
    public static final int ll_head;
    public static final int ll_id;
    public static final int ll_info_top;
    public static final int ll_install;
    public static final int ll_label_layout;
    /**
     * ll_layout, 2131297636, is a different constant from layout and from ll_label_layout.
     */
    public static final int ll_layout = 2131297636;
    public static final int ll_leave_group_remind;
    public static final int ll_login_env;
    public static final int ll_login_policy;
    public static final int ll_logo_view = 2131297640;
    public static final int ll_main;
    public static final int ll_member_hide;
    public static final int ll_mimotalk = 2131297643;
    public static final int ll_msg_time;
    public static final int ll_muc_member;
    public static final int ll_multi_op_layout;
    public static final int ll_open;
    public static final int ll_org_layout;
    public static final int ll_other = 2131297649;
    public static final int ll_phone;
    public static final int ll_receive_red_package = 2131297651;
    public static final int ll_red_package;
    public static final int ll_refresh;
    public static final int ll_remark;
    public static final int ll_review_view;
    /**
     * ll_s, 2131297656, is its own constant and shares nothing with ll beyond the prefix.
     */
    public static final int ll_s = 2131297656;
    public static final int ll_save_transmit;
    public static final int ll_save_transmit_bp;
    public static final int ll_search;
    public static final int ll_search_content;
    public static final int ll_send_layout;
    public static final int ll_share_akchat;
    public static final int ll_share_asim;
    public static final int ll_sort;
    public static final int ll_start_settings;
    public static final int ll_tab1;
    public static final int ll_tab2;
    public static final int ll_tab_address_book;
    public static final int ll_tab_address_group;
    public static final int ll_tab_layout = 2131297670;
    public static final int ll_thraya = 2131297671;
    public static final int ll_time = 2131297672;
    public static final int ll_title;
    public static final int ll_top = 2131297674;
    public static final int ll_transmit;
    public static final int ll_unreview_view;
    public static final int ll_unvote_view;
    public static final int ll_update_ver;
    public static final int ll_user_org;
    public static final int ll_user_whatsapp = 2131297680;
    public static final int ll_version;
    public static final int ll_view;
    public static final int ll_voice;
    public static final int ll_vote_view;
    public static final int ll_wechat = 2131297685;
    public static final int ll_week = 2131297686;
    public static final int load_layout;
    public static final int loading;
    /**
     * The count skips a number here. local_video is 2131297689 and the next field,
     * location_cfm_btn, is 2131297691, so no field in this class holds 2131297690. Code that walks
     * these ids by adding one must not assume every number in the range has a name.
     */
    public static final int local_video = 2131297689;
    /**
     * Shown ids are not dense: 2131297690, just below this value, belongs to no field here.
     */
    public static final int location_cfm_btn = 2131297691;
    public static final int location_input;
    public static final int location_tv;
    public static final int lock_front_content;
    public static final int lock_height = 2131297695;
    public static final int lock_mode_item_text;
    public static final int lock_width = 2131297697;
    public static final int logarithmButton = 2131297698;
    public static final int loginAnim;
    public static final int loginLayout;
    public static final int loginX;
    public static final int login_1_btn;
    public static final int login_2_btn;
    public static final int login_3_btn;
    public static final int login_4_btn;
    public static final int login_cfm_btn = 2131297706;
    public static final int login_out;
    public static final int login_sign_layout = 2131297708;
    public static final int login_style_title = 2131297709;
    public static final int login_type_layout;
    public static final int logoLayout;
    public static final int logo_view;
    public static final int logout_btn;
    public static final int lowerButtons = 2131297714;
    public static final int lv;
    public static final int lv_online_device;
    public static final int mBDSIDET;
    public static final int mBottomContainer;
    public static final int mBtnAccept;
    public static final int mBtnConfirm;
    public static final int mBtnExpedite;
    public static final int mBtnMyFortune;
    public static final int mBtnReject;
    public static final int mBtnSend = 2131297725;
    public static final int mBtnTurnOver;
    public static final int mBtnUndo;
    public static final int mCLInfoRoot;
    public static final int mCardViewLimit;
    public static final int mCardViewNoLimit;
    public static final int mCustomScrollView = 2131297731;
    public static final int mDeviceName = 2131297732;
    public static final int mETAccountPWD;
    public static final int mETConfirmDealPWD;
    public static final int mETContent = 2131297735;
    public static final int mETDealPWD;
    public static final int mETNum;
    public static final int mETPWD;
    public static final int mETReason;
    public static final int mETSum;
    public static final int mETTitle;
    public static final int mEmailET;
    public static final int mEmptyView;
    public static final int mFlHead;
    public static final int mIVApprovalNotice = 2131297745;
    public static final int mIVAuthorAvatar;
    public static final int mIVAutoSend;
    public static final int mIVAvatar;
    public static final int mIVBack;
    public static final int mIVBg = 2131297750;
    public static final int mIVClosePay;
    public static final int mIVConnected = 2131297752;
    public static final int mIVDelete;
    public static final int mIVInfo;
    public static final int mIVLogo = 2131297755;
    public static final int mIVOpen;
    public static final int mIVReadPackageThumb;
    public static final int mIVRedPacketBg;
    public static final int mIVSend;
    public static final int mIVSignal;
    public static final int mIVTitleImg;
    public static final int mIVUserDLP;
    public static final int mIcRightArrow = 2131297763;
    public static final int mIncludeSatellite;
    public static final int mItemRoot = 2131297765;
    public static final int mLLAdditionalMsg = 2131297766;
    public static final int mLLGroupRedPacketStatus;
    public static final int mLLNum;
    public static final int mLLPoints;
    public static final int mLLRedPackageType;
    public static final int mLLRootName = 2131297771;
    public static final int mLLRootProfiles = 2131297772;
    public static final int mLLSecurityArea;
    /**
     * mLayoutApproval is distinct from layoutApproval above. Code must use whichever name it was
     * written against.
     */
    public static final int mLayoutApproval;
    public static final int mLayoutCc;
    public static final int mLayoutContinuePay;
    public static final int mLayoutLimit;
    public static final int mLayoutNoLimit;
    public static final int mLayoutProser;
    public static final int mLayoutPullRefresh;
    public static final int mLayoutStopPay;
    public static final int mMagicIndicator;
    public static final int mMoreRedPacketRecords;
    public static final int mPullRefreshLayout;
    public static final int mRVApp = 2131297785;
    public static final int mRVApprovalNotification;
    public static final int mRVDetailsContent;
    public static final int mRVLabels;
    public static final int mRVNotification;
    public static final int mRVRadio;
    public static final int mRVRedPackageDetail;
    public static final int mRVTheme;
    public static final int mRecvMessageSwitch;
    public static final int mRedPacketTypeHint;
    public static final int mRootScrollView;
    public static final int mRootView;
    public static final int mRvCc;
    public static final int mRvDetailAttachments;
    public static final int mRvOperatorStep;
    public static final int mScreenShotPunishReadSwitch;
    public static final int mScreenShotPunishSwitch;
    public static final int mStatusImg;
    public static final int mTVAdditionalMsg;
    public static final int mTVApprovalName;
    public static final int mTVApprovalStatus;
    public static final int mTVBalance;
    public static final int mTVBalancePoor;
    public static final int mTVEmpty;
    public static final int mTVEmptyHint;
    public static final int mTVGroupName;
    public static final int mTVGroupRedPacketStatus;
    public static final int mTVGroupRedPocketType;
    public static final int mTVMode = 2131297813;
    public static final int mTVMoney;
    public static final int mTVMoreInfo;
    public static final int mTVName;
    public static final int mTVPayHint = 2131297817;
    public static final int mTVPoor = 2131297818;
    public static final int mTVRedPackageFrom;
    public static final int mTVRedPackageStatus;
    public static final int mTVRedPackageTitle;
    public static final int mTVRedPackageType;
    public static final int mTVShowName;
    public static final int mTVStatus;
    public static final int mTVSum;
    public static final int mTVTime;
    public static final int mTVTitle;
    public static final int mTVTitleName;
    public static final int mTVUser = 2131297829;
    public static final int mTVWorkFlowID;
    public static final int mThurayaET;
    public static final int mVPNotificationList;
    public static final int mWeChatET;
    /**
     * Field names are matched exactly by every reference. Renaming a field such as this one, even
     * to correct its spelling, means changing every place that reads it.
     */
    public static final int mWhtasAppET;
    public static final int mainBar = 2131297835;
    public static final int mainConstraintLayout = 2131297836;
    public static final int mainHeadBack;
    public static final int mainHeadView;
    /**
     * mainLayout, 2131297839, is a separate constant from main_layout, 2131297848, and from
     * layout_main, 2131297537.
     */
    public static final int mainLayout = 2131297839;
    public static final int main_bg = 2131297840;
    public static final int main_head;
    public static final int main_head_axt;
    public static final int main_head_binding_phone;
    public static final int main_head_display;
    public static final int main_head_m = 2131297845;
    public static final int main_head_modify;
    public static final int main_head_unbinding_phone;
    /**
     * main_layout differs from mainLayout only by underscore and case, and from layout_main only
     * by word order. Each of the three has its own value: 2131297848 here, 2131297839 and
     * 2131297537. Picking the wrong one is a silent mistake, because all of them are plain ints
     * and any of them is accepted wherever an id is expected.
     */
    public static final int main_layout = 2131297848;
    public static final int main_navigator_bottom_bar;
    public static final int main_title_layout;
    public static final int main_top_rg = 2131297851;
    public static final int male;
    public static final int manage_count;
    public static final int manage_member;
    public static final int manage_other;
    public static final int manage_other_box;
    public static final int manager;
    public static final int margin = 2131297858;
    public static final int masked = 2131297859;
    public static final int master;
    public static final int masterLayout;
    public static final int match_constraint = 2131297862;
    public static final int match_parent = 2131297863;
    public static final int material = 2131297864;
    public static final int material_background = 2131297865;
    public static final int material_clock_display = 2131297866;
    public static final int material_clock_face = 2131297867;
    public static final int material_clock_hand = 2131297868;
    public static final int material_clock_period_am_button = 2131297869;
    public static final int material_clock_period_pm_button = 2131297870;
    public static final int material_clock_period_toggle = 2131297871;
    public static final int material_hour_text_input = 2131297872;
    public static final int material_hour_tv = 2131297873;
    public static final int material_label = 2131297874;
    public static final int material_minute_text_input = 2131297875;
    public static final int material_minute_tv = 2131297876;
    public static final int material_textinput_timepicker = 2131297877;
    public static final int material_timepicker_cancel_button = 2131297878;
    public static final int material_timepicker_container = 2131297879;
    public static final int material_timepicker_edit_text = 2131297880;
    public static final int material_timepicker_mode_button = 2131297881;
    public static final int material_timepicker_ok_button = 2131297882;
    public static final int material_timepicker_view = 2131297883;
    public static final int material_value_index = 2131297884;
    public static final int matrix = 2131297885;
    public static final int media_actions = 2131297886;
    public static final int menu_crop = 2131297887;
    public static final int menu_loader = 2131297888;
    public static final int message = 2131297889;
    public static final int message_content_root = 2131297890;
    public static final int message_content_view = 2131297891;
    public static final int message_notice_voice_btn;
    public static final int message_paopao_txt;
    public static final int message_paopao_txt4unstable;
    public static final int mi_yun_capacity_progress = 2131297895;
    public static final int mi_yun_capacity_txt = 2131297896;
    public static final int mi_yun_classify_list;
    public static final int middle = 2131297898;
    public static final int mimoSenderTV;
    public static final int mimoTalkHintTV;
    public static final int mimoTypeIV;
    public static final int mine_pop_one;
    public static final int mine_pop_three;
    public static final int mine_pop_two;
    public static final int mini = 2131297905;
    public static final int minusIV = 2131297906;
    public static final int miyun_add_name_btn;
    public static final int miyun_add_name_check_tip;
    public static final int miyun_add_name_et;
    public static final int miyun_add_title;
    public static final int miyun_cap_desc = 2131297911;
    public static final int miyun_cap_layout = 2131297912;
    public static final int miyun_cap_tv;
    public static final int miyun_classify_item_arrow = 2131297914;
    public static final int miyun_classify_item_count;
    public static final int miyun_classify_item_title;
    public static final int miyun_classify_item_view;
    public static final int miyun_classify_long_click_delete;
    public static final int miyun_classify_long_click_modify;
    public static final int mod_cfm_btn;
    public static final int mod_group_descrp_layout;
    public static final int mod_group_nick_layout;
    public static final int mod_icon;
    public static final int mod_info_input;
    public static final int mod_info_layout;
    public static final int mod_location_layout = 2131297926;
    public static final int mod_nick_layout;
    public static final int mod_nicknameremark_layout;
    /**
     * mode_all, mode_fix and mode_only_current hold the consecutive values 2131297929, 2131297930
     * and 2131297931. As with every assigned field, the numbers only keep a position; nothing in
     * this class links them to a meaning beyond their names.
     */
    public static final int mode_all = 2131297929;
    public static final int mode_fix = 2131297930;
    public static final int mode_only_current = 2131297931;
    public static final int modify_asim_cfm_btn;
    public static final int modify_asim_id_txt;
    public static final int modify_btn;
    public static final int mon = 2131297935;
    public static final int moneyTV;
    public static final int month_grid = 2131297937;
    public static final int month_navigation_bar = 2131297938;
    public static final int month_navigation_fragment_toggle = 2131297939;
    public static final int month_navigation_next = 2131297940;
    public static final int month_navigation_previous = 2131297941;
    public static final int month_title = 2131297942;
    public static final int more_btn;
    public static final int more_result_right_arrow = 2131297944;
    public static final int motion_base = 2131297945;
    public static final int move_to_classify;
    public static final int msgReceipts;
    public static final int msg_nickname;
    public static final int msg_nickname_audio;
    public static final int msg_nickname_burn;
    public static final int msg_nickname_image;
    public static final int msg_nickname_txt;
    public static final int msg_nickname_video;
    public static final int mtabs = 2131297954;
    public static final int mtrl_anchor_parent = 2131297955;
    public static final int mtrl_calendar_day_selector_frame = 2131297956;
    public static final int mtrl_calendar_days_of_week = 2131297957;
    public static final int mtrl_calendar_frame = 2131297958;
    public static final int mtrl_calendar_main_pane = 2131297959;
    public static final int mtrl_calendar_months = 2131297960;
    public static final int mtrl_calendar_selection_frame = 2131297961;
    public static final int mtrl_calendar_text_input_frame = 2131297962;
    public static final int mtrl_calendar_year_selector_frame = 2131297963;
    public static final int mtrl_card_checked_layer_id = 2131297964;
    public static final int mtrl_child_content_container = 2131297965;
    public static final int mtrl_internal_children_alpha_tag = 2131297966;
    public static final int mtrl_motion_snapshot_view = 2131297967;
    public static final int mtrl_picker_fullscreen = 2131297968;
    public static final int mtrl_picker_header = 2131297969;
    public static final int mtrl_picker_header_selection_text = 2131297970;
    public static final int mtrl_picker_header_title_and_selection = 2131297971;
    public static final int mtrl_picker_header_toggle = 2131297972;
    public static final int mtrl_picker_text_input_date = 2131297973;
    public static final int mtrl_picker_text_input_range_end = 2131297974;
    public static final int mtrl_picker_text_input_range_start = 2131297975;
    public static final int mtrl_picker_title_text = 2131297976;
    public static final int mtrl_view_tag_bottom_padding = 2131297977;
    public static final int multi_mode = 2131297978;
    public static final int multiply = 2131297979;
    public static final int multiplyButton = 2131297980;
    public static final int mute_btn;
    public static final int mute_title_tv;
    public static final int mute_txt;
    public static final int my_enterprise_layout;
    public static final int my_enterprise_name_txt;
    public static final int my_group_nick_txt;
    public static final int my_name;
    public static final int name;
    public static final int nameInput;
    public static final int nameTV;
    public static final int name_view;
    public static final int naturalLogarithmButton = 2131297992;
    public static final int navigation_bar_item_active_indicator_view = 2131297993;
    public static final int navigation_bar_item_icon_container = 2131297994;
    public static final int navigation_bar_item_icon_view = 2131297995;
    public static final int navigation_bar_item_labels_group = 2131297996;
    public static final int navigation_bar_item_large_label_view = 2131297997;
    public static final int navigation_bar_item_small_label_view = 2131297998;
    /**
     * navigation_header_container is 2131297999 and neverCompleteToEnd below it is 2131298001,
     * with no field between. Values are ascending but not always consecutive.
     */
    public static final int navigation_header_container = 2131297999;
    /**
     * neverCompleteToEnd and neverCompleteToStart follow the same pattern as jumpToEnd and
     * jumpToStart: adjacent by name order, with consecutive values 2131298001 and 2131298002.
     */
    public static final int neverCompleteToEnd = 2131298001;
    public static final int neverCompleteToStart = 2131298002;
    public static final int newServerSelectLayout;
    public static final int new_account;
    public static final int new_burn_left_view;
    public static final int new_burn_right_view;
    public static final int new_feed_pop;
    public static final int new_head = 2131298008;
    public static final int new_msg_num_txt;
    public static final int new_pwd_1;
    public static final int new_pwd_2;
    public static final int new_pwd_cfm_input = 2131298012;
    public static final int new_pwd_input = 2131298013;
    public static final int new_unstable_chat = 2131298014;
    public static final int newunstable_main_head;
    public static final int nextStep;
    public static final int nickNameInput;
    public static final int nick_length;
    public static final int nick_name_txt;
    public static final int nickname_cfm_btn;
    public static final int nickname_edit_txt;
    public static final int nickname_input;
    public static final int nickname_remark_txt;
    public static final int nickname_txt;
    public static final int nicknameremark_cfm_btn;
    public static final int nicknameremark_input;
    /**
     * nineButton is 2131298027 and noState is 2131298030. Only the field no lies between them, so
     * at least one of 2131298028 and 2131298029 belongs to no field in this class.
     */
    public static final int nineButton = 2131298027;
    /**
     * no has no value written here. Its place between nineButton and noState, whose values are
     * three apart, is all this class fixes about it.
     */
    public static final int no;
    public static final int noState = 2131298030;
    public static final int no_contacts_layout;
    public static final int no_groups_layout;
    public static final int no_info;
    public static final int no_other_contacters_layout = 2131298034;
    public static final int no_other_contacters_tips = 2131298035;
    public static final int no_result;
    public static final int no_shot_image = 2131298037;
    /**
     * none is 2131298038 and normal is 2131298039. Both are ordinary ids like any other here, not
     * special or empty markers, and neither value is zero.
     */
    public static final int none = 2131298038;
    public static final int normal = 2131298039;
    public static final int normal_set_layout = 2131298040;
    public static final int north = 2131298041;
    public static final int noshot_default;
    public static final int noshot_eraser;
    public static final int noshot_preview_layout;
    public static final int noshot_send;
    public static final int notice_activity_layout = 2131298046;
    public static final int notice_close_button = 2131298047;
    public static final int notice_notify_txt = 2131298048;
    public static final int notice_notify_view = 2131298049;
    public static final int notification_background = 2131298050;
    public static final int notification_main_column = 2131298051;
    public static final int notification_main_column_container = 2131298052;
    public static final int notification_setting;
    /**
     * nowrap, 2131298054, is the largest value assigned in this class. Any field added after it in
     * name order would need a larger value to keep the list ascending.
     */
    public static final int nowrap = 2131298054;
}
