/*
 * Copies int values out of R's layout, string, menu, mipmap, drawable, style, xml, id, array,
 * color and dimen groups into public static fields of same-named nested classes under
 * AppResources. Code can then read AppResources.string.cancel where it would otherwise read
 * R.string.cancel. Each nested class copies all of its values, top to bottom, when it is first
 * initialized, and never reads R again after that. The groups share no state and need no call
 * order, but the first read from a group copies every field in that group.
 */
package com.pelromex.ftpclient;

/**
 * Application resource identifiers, grouped by resource type.
 */
public final class AppResources {

    /**
     * Private and never called, so AppResources itself is never instantiated. It only holds the
     * nested groups, which are static and reached by qualified name.
     */
    private AppResources() {
    }

    /** Layout resource identifiers. */
    public static final class layout {
        /**
         * Keeps layout from being constructed outside AppResources. Every group below repeats this
         * private constructor, and since all members are static, no instance is ever needed to
         * read them.
         */
        private layout() {
        }

        /**
         * Reading any field here, such as AppResources.layout.activity_main, triggers
         * initialization of the whole layout class. That runs these initializers in declaration
         * order and copies every layout value before the read returns. The JVM runs this
         * initialization once, and other threads touching the class meanwhile wait for it to
         * finish, so concurrent first reads all see the copied values.
         */
        public static int activity_file_preview = R.layout.activity_file_preview;
        /**
         * These fields are static but not final, so they are not constant expressions. They cannot
         * be case labels in a switch or annotation arguments, so code that branches on one must
         * compare it with == in an if/else chain. This holds for every field in every group of
         * this class.
         */
        public static int activity_main = R.layout.activity_main;
        public static int activity_settings = R.layout.activity_settings;
        public static int archive_item = R.layout.archive_item;
        public static int breadcrumb_item = R.layout.breadcrumb_item;
        public static int dialog_feedback = R.layout.dialog_feedback;
        /**
         * dialog_feedback, dialog_file_loading, dialog_permission_change and
         * dialog_transfer_progress_new sit together only because of name order. Each is its own
         * field, so dropping one from R.layout breaks only its own initializer line.
         */
        public static int dialog_file_loading = R.layout.dialog_file_loading;
        public static int dialog_permission_change = R.layout.dialog_permission_change;
        public static int dialog_transfer_progress_new = R.layout.dialog_transfer_progress_new;
        public static int empty_files_state = R.layout.empty_files_state;
        public static int files_recycler_item = R.layout.files_recycler_item;
        public static int fragment_connections = R.layout.fragment_connections;
        public static int fragment_edit_connection = R.layout.fragment_edit_connection;
        public static int fragment_files = R.layout.fragment_files;
        public static int fragment_ftpview_pager = R.layout.fragment_ftpview_pager;
        public static int ftpconnection_item = R.layout.ftpconnection_item;
        /**
         * Each initializer names its R field directly. Deleting or renaming a layout on the R side
         * makes this file fail to compile at that line, while adding a layout to R adds nothing
         * here until a matching line is written at its sorted position.
         */
        public static int skeleton_file_item = R.layout.skeleton_file_item;
    }

    /** String resource identifiers. */
    public static final class string {
        private string() {
        }

        /**
         * The string group mirrors R.string name for name, including unusual spellings such as
         * couldn_t_be_created and couldn_t_be_renamed. Keep both sides identical when renaming,
         * because each initializer only compiles while its R field exists under exactly that name.
         */
        public static int action_delete_file = R.string.action_delete_file;
        public static int action_deselect_all = R.string.action_deselect_all;
        public static int action_download_file = R.string.action_download_file;
        public static int action_select_all = R.string.action_select_all;
        public static int action_upload_file = R.string.action_upload_file;
        public static int active_mode = R.string.active_mode;
        public static int add_connection = R.string.add_connection;
        public static int ads_removed_summary = R.string.ads_removed_summary;
        /**
         * all_downloads_completed, all_transfers_completed and all_uploads_completed are three
         * separate fields read from three separate R.string entries. All of them are plain ints,
         * so passing the wrong one compiles and runs, and the type system cannot catch a mix-up
         * between them.
         */
        public static int all_downloads_completed = R.string.all_downloads_completed;
        public static int all_transfers_completed = R.string.all_transfers_completed;
        public static int all_uploads_completed = R.string.all_uploads_completed;
        /**
         * already_exist, file_exists further down, and the two already_exists_skipping variants
         * that follow are independent values. Nothing in this class relates one to another, so
         * choosing among them is left to the caller.
         */
        public static int already_exist = R.string.already_exist;
        public static int already_exists_skipping = R.string.already_exists_skipping;
        public static int already_exists_skipping_download = R.string.already_exists_skipping_download;
        public static int anonymous = R.string.anonymous;
        public static int app_name = R.string.app_name;
        public static int archive_contents = R.string.archive_contents;
        public static int attempting_to_resume = R.string.attempting_to_resume;
        public static int auth_failed = R.string.auth_failed;
        public static int authenticating_with = R.string.authenticating_with;
        public static int authentication = R.string.authentication;
        public static int breadcrumb_folder_description = R.string.breadcrumb_folder_description;
        public static int breadcrumb_path_item = R.string.breadcrumb_path_item;
        public static int cancel = R.string.cancel;
        public static int cant_download_files = R.string.cant_download_files;
        public static int cant_show_files = R.string.cant_show_files;
        public static int change_permissions = R.string.change_permissions;
        public static int character_encoding = R.string.character_encoding;
        public static int check_input_errors = R.string.check_input_errors;
        public static int cn_host_edit_error = R.string.cn_host_edit_error;
        public static int cn_port_edit_error = R.string.cn_port_edit_error;
        public static int cn_user_edit_error = R.string.cn_user_edit_error;
        public static int com_google_firebase_crashlytics_mapping_file_id = R.string.com_google_firebase_crashlytics_mapping_file_id;
        public static int configuration = R.string.configuration;
        public static int connected = R.string.connected;
        public static int connecting = R.string.connecting;
        public static int connection_at = R.string.connection_at;
        public static int connection_details = R.string.connection_details;
        public static int connection_host_edit = R.string.connection_host_edit;
        public static int connection_mode = R.string.connection_mode;
        public static int connection_name_edit = R.string.connection_name_edit;
        public static int connection_port_edit_default = R.string.connection_port_edit_default;
        public static int connection_protocol_edit = R.string.connection_protocol_edit;
        public static int connection_recovery_failed_please_go_back_and_reconnect = R.string.connection_recovery_failed_please_go_back_and_reconnect;
        public static int continuing_from_offset = R.string.continuing_from_offset;
        public static int copy_file = R.string.copy_file;
        public static int couldn_t_be_created = R.string.couldn_t_be_created;
        public static int couldn_t_be_renamed = R.string.couldn_t_be_renamed;
        public static int create = R.string.create;
        public static int create_complete = R.string.create_complete;
        public static int create_file = R.string.create_file;
        public static int create_folder = R.string.create_folder;
        public static int created = R.string.created;
        public static int creating_file = R.string.creating_file;
        public static int creating_folder = R.string.creating_folder;
        public static int current_file = R.string.current_file;
        public static int cut = R.string.cut;
        public static int delete = R.string.delete;
        public static int delete_complete = R.string.delete_complete;
        public static int delete_confirm = R.string.delete_confirm;
        public static int deleting = R.string.deleting;
        public static int deleting_file = R.string.deleting_file;
        public static int descending = R.string.descending;
        public static int directory_is_empty = R.string.directory_is_empty;
        public static int download_complete = R.string.download_complete;
        /**
         * The eight download_directory_* entries are adjacent because of name order alone. Each is
         * copied on its own, so removing one from R affects only its line, and a new entry of this
         * family belongs among them.
         */
        public static int download_directory_access_error = R.string.download_directory_access_error;
        public static int download_directory_default = R.string.download_directory_default;
        public static int download_directory_error = R.string.download_directory_error;
        public static int download_directory_invalid = R.string.download_directory_invalid;
        public static int download_directory_permission_error = R.string.download_directory_permission_error;
        public static int download_directory_selected = R.string.download_directory_selected;
        public static int download_directory_summary = R.string.download_directory_summary;
        public static int download_directory_title = R.string.download_directory_title;
        public static int downloading = R.string.downloading;
        public static int downloading_folder = R.string.downloading_folder;
        public static int dynamic_download_path_summary = R.string.dynamic_download_path_summary;
        public static int dynamic_download_path_title = R.string.dynamic_download_path_title;
        public static int elapsed = R.string.elapsed;
        public static int empty_files = R.string.empty_files;
        public static int empty_folder_description = R.string.empty_folder_description;
        public static int empty_folder_title = R.string.empty_folder_title;
        public static int enter_file_name = R.string.enter_file_name;
        public static int enter_folder_name = R.string.enter_folder_name;
        public static int enter_valid_name = R.string.enter_valid_name;
        public static int error = R.string.error;
        public static int error_downloading_folder = R.string.error_downloading_folder;
        public static int error_operation_folder = R.string.error_operation_folder;
        /**
         * establishing_connection_to, initializing_connection, logging_in_to and
         * successfully_connected_to are scattered by sorting. This class stores no sequence among
         * them, so any order in which they are shown is decided by the caller.
         */
        public static int establishing_connection_to = R.string.establishing_connection_to;
        public static int eta = R.string.eta;
        public static int extract = R.string.extract;
        public static int failed_change_directory = R.string.failed_change_directory;
        public static int failed_create_file = R.string.failed_create_file;
        public static int failed_create_folder = R.string.failed_create_folder;
        public static int failed_create_item = R.string.failed_create_item;
        public static int failed_create_local_dir = R.string.failed_create_local_dir;
        /**
         * The feedback_* strings stay contiguous because of name order, which makes a missing or
         * extra entry easy to spot. They are still fully independent fields, each copied from its
         * own R.string entry.
         */
        public static int feedback_bug_report = R.string.feedback_bug_report;
        public static int feedback_bug_report_summary = R.string.feedback_bug_report_summary;
        public static int feedback_choose_email_app = R.string.feedback_choose_email_app;
        public static int feedback_copied_to_clipboard = R.string.feedback_copied_to_clipboard;
        public static int feedback_feature_request = R.string.feedback_feature_request;
        public static int feedback_general = R.string.feedback_general;
        public static int feedback_include_device_info = R.string.feedback_include_device_info;
        public static int feedback_info_text = R.string.feedback_info_text;
        public static int feedback_message_hint = R.string.feedback_message_hint;
        public static int feedback_message_required = R.string.feedback_message_required;
        public static int feedback_message_too_short = R.string.feedback_message_too_short;
        public static int feedback_send = R.string.feedback_send;
        public static int feedback_send_error = R.string.feedback_send_error;
        public static int feedback_title = R.string.feedback_title;
        public static int feedback_type_label = R.string.feedback_type_label;
        public static int file_already_exists_locally = R.string.file_already_exists_locally;
        public static int file_created_success = R.string.file_created_success;
        public static int file_exists = R.string.file_exists;
        public static int file_exists_overwrite_disabled = R.string.file_exists_overwrite_disabled;
        /**
         * file_name here and AppResources.id.file_name are different fields in different classes,
         * filled from R.string and R.id. Static on-demand imports of both groups would make a bare
         * file_name ambiguous and fail to compile, so write the group prefix.
         */
        public static int file_name = R.string.file_name;
        public static int folder_created_success = R.string.folder_created_success;
        public static int folder_download_completed = R.string.folder_download_completed;
        public static int folder_name = R.string.folder_name;
        public static int folder_operation_completed = R.string.folder_operation_completed;
        public static int folder_operation_status = R.string.folder_operation_status;
        public static int ftp_file_transfers = R.string.ftp_file_transfers;
        public static int ftp_transfer_channel_description = R.string.ftp_transfer_channel_description;
        public static int ftp_transfer_notification_title = R.string.ftp_transfer_notification_title;
        public static int ftps_security_settings = R.string.ftps_security_settings;
        public static int gcm_defaultSenderId = R.string.gcm_defaultSenderId;
        public static int google_api_key = R.string.google_api_key;
        public static int google_app_id = R.string.google_app_id;
        public static int google_crash_reporting_api_key = R.string.google_crash_reporting_api_key;
        public static int google_storage_bucket = R.string.google_storage_bucket;
        public static int initializing_connection = R.string.initializing_connection;
        public static int invalid_ftp_connection = R.string.invalid_ftp_connection;
        public static int item_created_success = R.string.item_created_success;
        public static int items = R.string.items;
        public static int loading_files = R.string.loading_files;
        public static int local = R.string.local;
        public static int local_directory = R.string.local_directory;
        public static int local_file_not_exist = R.string.local_file_not_exist;
        public static int logging_in_to = R.string.logging_in_to;
        public static int minimize = R.string.minimize;
        /**
         * missing_required_parameters, missing_required_parameters_file_deletion and
         * missing_required_parameters_folder_download are three distinct values. The shorter name
         * is not a fallback for the longer ones, since each field is read from its own R.string
         * entry.
         */
        public static int missing_required_parameters = R.string.missing_required_parameters;
        public static int missing_required_parameters_file_deletion = R.string.missing_required_parameters_file_deletion;
        public static int missing_required_parameters_folder_download = R.string.missing_required_parameters_folder_download;
        /**
         * name, like size, sort and time further down, also exists in another group: id for name,
         * size and time, and drawable for sort. Fields sharing a simple name are unrelated, each
         * copied from its own R group, so always qualify them, as in AppResources.string.name
         * versus AppResources.id.name.
         */
        public static int name = R.string.name;
        public static int no_content_to_display = R.string.no_content_to_display;
        public static int no_files_found_in_folder = R.string.no_files_found_in_folder;
        /**
         * no_files_selected, no_files_selected_deletion and no_files_selected_upload, like the
         * nearby no_valid_files_* pair, are separate entries. Picking one for a given situation is
         * the caller's choice and is not encoded here.
         */
        public static int no_files_selected = R.string.no_files_selected;
        public static int no_files_selected_deletion = R.string.no_files_selected_deletion;
        public static int no_files_selected_upload = R.string.no_files_selected_upload;
        public static int no_ftp_connection = R.string.no_ftp_connection;
        public static int no_valid_files_delete = R.string.no_valid_files_delete;
        public static int no_valid_files_operation = R.string.no_valid_files_operation;
        public static int no_visible_files_found_in_folder = R.string.no_visible_files_found_in_folder;
        public static int not_exist = R.string.not_exist;
        public static int notification_permission_denied = R.string.notification_permission_denied;
        public static int notification_permission_granted = R.string.notification_permission_granted;
        public static int notification_permission_message = R.string.notification_permission_message;
        public static int notification_permission_rationale = R.string.notification_permission_rationale;
        public static int notification_permission_title = R.string.notification_permission_title;
        public static int ok = R.string.ok;
        public static int open_with_app = R.string.open_with_app;
        public static int opening_file = R.string.opening_file;
        public static int operation_complete = R.string.operation_complete;
        public static int operation_failed = R.string.operation_failed;
        public static int operation_in_progress = R.string.operation_in_progress;
        public static int operation_preparing = R.string.operation_preparing;
        /**
         * passive_mode and active_mode, which sorts near the top, are separate strings. This class
         * ties neither of them to any connection setting or flag.
         */
        public static int passive_mode = R.string.passive_mode;
        public static int password = R.string.password;
        public static int paste = R.string.paste;
        public static int permission_grant_button = R.string.permission_grant_button;
        public static int permission_notification_description = R.string.permission_notification_description;
        public static int permission_notification_title = R.string.permission_notification_title;
        public static int permission_required = R.string.permission_required;
        public static int permission_status_granted = R.string.permission_status_granted;
        public static int permission_status_not_granted = R.string.permission_status_not_granted;
        public static int permission_storage_description = R.string.permission_storage_description;
        public static int permission_storage_title = R.string.permission_storage_title;
        public static int permissions_all_granted = R.string.permissions_all_granted;
        public static int permissions_continue = R.string.permissions_continue;
        public static int permissions_denied = R.string.permissions_denied;
        public static int permissions_dialog_description = R.string.permissions_dialog_description;
        public static int permissions_dialog_title = R.string.permissions_dialog_title;
        public static int permissions_exit_app = R.string.permissions_exit_app;
        public static int permissions_granted = R.string.permissions_granted;
        public static int permissions_skip = R.string.permissions_skip;
        public static int permissions_skip_message = R.string.permissions_skip_message;
        public static int please_wait_while_we_prepare_your_file = R.string.please_wait_while_we_prepare_your_file;
        public static int policy_summary = R.string.policy_summary;
        public static int policy_title = R.string.policy_title;
        public static int policy_url = R.string.policy_url;
        public static int port = R.string.port;
        public static int port_length_error = R.string.port_length_error;
        public static int preparing_to_create = R.string.preparing_to_create;
        public static int preparing_to_delete = R.string.preparing_to_delete;
        public static int preparing_to_rename = R.string.preparing_to_rename;
        public static int preparing_transfer = R.string.preparing_transfer;
        public static int preparing_transfers = R.string.preparing_transfers;
        public static int privacy_settings = R.string.privacy_settings;
        public static int project_id = R.string.project_id;
        public static int refresh = R.string.refresh;
        public static int remote = R.string.remote;
        public static int remote_directory = R.string.remote_directory;
        public static int remove_ads_summary = R.string.remove_ads_summary;
        public static int remove_ads_title = R.string.remove_ads_title;
        public static int rename = R.string.rename;
        public static int renamed = R.string.renamed;
        public static int renaming = R.string.renaming;
        public static int renaming_file = R.string.renaming_file;
        /**
         * The three resuming_*_notification entries and the starting_* family below each hold one
         * value per name. A caller that needs the download, upload or generic form must select the
         * field itself, because this class offers no lookup by kind.
         */
        public static int resuming_download_notification = R.string.resuming_download_notification;
        public static int resuming_transfer_notification = R.string.resuming_transfer_notification;
        public static int resuming_upload_notification = R.string.resuming_upload_notification;
        public static int retrying_transfer = R.string.retrying_transfer;
        public static int save = R.string.save;
        public static int saved_to = R.string.saved_to;
        public static int scanning_folder_contents = R.string.scanning_folder_contents;
        public static int search = R.string.search;
        public static int select_download_directory = R.string.select_download_directory;
        public static int selected_count = R.string.selected_count;
        public static int settings_about_category = R.string.settings_about_category;
        public static int settings_app_theme_summary = R.string.settings_app_theme_summary;
        public static int settings_app_theme_title = R.string.settings_app_theme_title;
        public static int settings_app_version_summary = R.string.settings_app_version_summary;
        public static int settings_app_version_title = R.string.settings_app_version_title;
        /**
         * Many settings_* entries come in _title and _summary pairs, but the pairing is only a
         * naming habit. Each half is an independent field, and removing one half from R breaks
         * only that half's line here.
         */
        public static int settings_connection_timeout_summary = R.string.settings_connection_timeout_summary;
        public static int settings_connection_timeout_title = R.string.settings_connection_timeout_title;
        public static int settings_file_management_category = R.string.settings_file_management_category;
        public static int settings_interface_category = R.string.settings_interface_category;
        public static int settings_overwrite_existing_summary = R.string.settings_overwrite_existing_summary;
        public static int settings_overwrite_existing_title = R.string.settings_overwrite_existing_title;
        public static int settings_premium_category = R.string.settings_premium_category;
        public static int settings_progress_notifications_summary = R.string.settings_progress_notifications_summary;
        public static int settings_progress_notifications_title = R.string.settings_progress_notifications_title;
        public static int settings_show_hidden_files_summary = R.string.settings_show_hidden_files_summary;
        public static int settings_show_hidden_files_title = R.string.settings_show_hidden_files_title;
        public static int settings_title = R.string.settings_title;
        public static int settings_transfer_category = R.string.settings_transfer_category;
        public static int sftp_security_settings = R.string.sftp_security_settings;
        public static int size = R.string.size;
        public static int sort = R.string.sort;
        public static int speed = R.string.speed;
        public static int ssh_private_key_path_optional = R.string.ssh_private_key_path_optional;
        public static int starting_download = R.string.starting_download;
        public static int starting_download_notification = R.string.starting_download_notification;
        public static int starting_transfer = R.string.starting_transfer;
        public static int starting_transfer_multiple = R.string.starting_transfer_multiple;
        public static int starting_transfer_notification = R.string.starting_transfer_notification;
        public static int starting_upload = R.string.starting_upload;
        public static int starting_upload_multiple = R.string.starting_upload_multiple;
        public static int starting_upload_notification = R.string.starting_upload_notification;
        public static int stop = R.string.stop;
        public static int stopping_ftp_transfer = R.string.stopping_ftp_transfer;
        public static int storage_permission_denied = R.string.storage_permission_denied;
        public static int storage_permission_granted = R.string.storage_permission_granted;
        /**
         * storage_permission_message_android11 sorts before storage_permission_message_android6
         * because name order compares character by character, and '1' comes before '6'. The order
         * reflects sorting only, not any ranking between the two entries.
         */
        public static int storage_permission_message_android11 = R.string.storage_permission_message_android11;
        public static int storage_permission_message_android6 = R.string.storage_permission_message_android6;
        public static int storage_permission_rationale = R.string.storage_permission_rationale;
        public static int storage_permission_title = R.string.storage_permission_title;
        public static int strict_host_key_checking = R.string.strict_host_key_checking;
        public static int successfully_connected_to = R.string.successfully_connected_to;
        public static int task_complete = R.string.task_complete;
        public static int time = R.string.time;
        public static int timeout_message = R.string.timeout_message;
        public static int to = R.string.to;
        /**
         * transfer_complete and transfer_completed differ by two letters yet are separate fields.
         * Both are ints, so a slip that picks the other one still compiles and simply yields the
         * other entry's value.
         */
        public static int transfer_complete = R.string.transfer_complete;
        public static int transfer_completed = R.string.transfer_completed;
        public static int transfer_failed = R.string.transfer_failed;
        public static int transfer_operation_failed = R.string.transfer_operation_failed;
        public static int transfer_progress_format = R.string.transfer_progress_format;
        public static int upload_complete = R.string.upload_complete;
        public static int uploading = R.string.uploading;
        public static int uploading_folder = R.string.uploading_folder;
        public static int username = R.string.username;
        /**
         * The string group ends here. A new string needs a field named as in R.string at its
         * sorted position, and every added entry also gets copied on this group's first read,
         * whichever field that read asks for.
         */
        public static int waiting_for_file = R.string.waiting_for_file;
    }

    /** Menu resource identifiers. */
    public static final class menu {
        /**
         * As in every group, no code outside AppResources can create a menu instance. All seven
         * fields are static and copied together on first use.
         */
        private menu() {
        }

        public static int add_connection_menu = R.menu.add_connection_menu;
        public static int file_preview_menu = R.menu.file_preview_menu;
        /**
         * files_action_mode_menu, files_menu and remote_files_menu are three separate values.
         * Their names overlap but their fields do not, so code using them must name the exact one
         * it means.
         */
        public static int files_action_mode_menu = R.menu.files_action_mode_menu;
        public static int files_menu = R.menu.files_menu;
        public static int main_menu = R.menu.main_menu;
        public static int menu_edit_connections = R.menu.menu_edit_connections;
        public static int remote_files_menu = R.menu.remote_files_menu;
    }

    /** Mipmap resource identifiers. */
    public static final class mipmap {
        private mipmap() {
        }

        /**
         * The mipmap group holds three values. ic_launcher_foreground also exists in drawable,
         * copied from R.mipmap here and R.drawable there, so
         * AppResources.mipmap.ic_launcher_foreground and
         * AppResources.drawable.ic_launcher_foreground are not interchangeable.
         */
        public static int ic_launcher = R.mipmap.ic_launcher;
        public static int ic_launcher_foreground = R.mipmap.ic_launcher_foreground;
        public static int ic_launcher_round = R.mipmap.ic_launcher_round;
    }

    /** Drawable resource identifiers. */
    public static final class drawable {
        private drawable() {
        }

        /**
         * Reading an icon value here initializes only the drawable class. The string, id and other
         * groups stay uninitialized until one of their own fields is read, because each nested
         * class initializes independently of its siblings and of AppResources.
         */
        public static int circular_background = R.drawable.circular_background;
        public static int colored_progress_bar = R.drawable.colored_progress_bar;
        public static int connection_status_indicator = R.drawable.connection_status_indicator;
        /**
         * dialog_background here and AppResources.color.dialog_background are different fields,
         * copied from R.drawable and R.color. The same holds for ic_launcher_background in
         * drawable and color, so the group prefix decides which value a caller gets.
         */
        public static int dialog_background = R.drawable.dialog_background;
        /**
         * file, folder, ic_file, ic_folder and ic_directory are five separate drawable entries.
         * Similar names do not make them interchangeable, since each copies its own R.drawable
         * value.
         */
        public static int file = R.drawable.file;
        public static int file_item_ripple = R.drawable.file_item_ripple;
        public static int file_type_badge_background = R.drawable.file_type_badge_background;
        public static int folder = R.drawable.folder;
        public static int ic_add = R.drawable.ic_add;
        public static int ic_archive = R.drawable.ic_archive;
        public static int ic_arrow_back = R.drawable.ic_arrow_back;
        public static int ic_close = R.drawable.ic_close;
        public static int ic_cloud = R.drawable.ic_cloud;
        public static int ic_copy = R.drawable.ic_copy;
        public static int ic_cut = R.drawable.ic_cut;
        public static int ic_delete = R.drawable.ic_delete;
        public static int ic_deselect_all = R.drawable.ic_deselect_all;
        public static int ic_device = R.drawable.ic_device;
        public static int ic_directory = R.drawable.ic_directory;
        public static int ic_download = R.drawable.ic_download;
        public static int ic_dynamic_path = R.drawable.ic_dynamic_path;
        public static int ic_edit = R.drawable.ic_edit;
        public static int ic_empty_folder = R.drawable.ic_empty_folder;
        public static int ic_error = R.drawable.ic_error;
        public static int ic_feedback = R.drawable.ic_feedback;
        public static int ic_file = R.drawable.ic_file;
        public static int ic_file_archive = R.drawable.ic_file_archive;
        public static int ic_file_audio = R.drawable.ic_file_audio;
        public static int ic_file_image = R.drawable.ic_file_image;
        public static int ic_file_pdf = R.drawable.ic_file_pdf;
        public static int ic_file_text = R.drawable.ic_file_text;
        public static int ic_file_video = R.drawable.ic_file_video;
        public static int ic_folder = R.drawable.ic_folder;
        public static int ic_folder_shared = R.drawable.ic_folder_shared;
        public static int ic_folder_upload = R.drawable.ic_folder_upload;
        public static int ic_ftp_remote = R.drawable.ic_ftp_remote;
        public static int ic_host = R.drawable.ic_host;
        public static int ic_info = R.drawable.ic_info;
        public static int ic_key = R.drawable.ic_key;
        public static int ic_launcher_background = R.drawable.ic_launcher_background;
        public static int ic_launcher_foreground = R.drawable.ic_launcher_foreground;
        public static int ic_lock = R.drawable.ic_lock;
        public static int ic_lock_person = R.drawable.ic_lock_person;
        public static int ic_minimize = R.drawable.ic_minimize;
        public static int ic_name = R.drawable.ic_name;
        public static int ic_no_ads = R.drawable.ic_no_ads;
        /**
         * ic_notif and ic_notification are distinct fields, each copied from its own R.drawable
         * entry. Neither one refers to or falls back on the other.
         */
        public static int ic_notif = R.drawable.ic_notif;
        public static int ic_notification = R.drawable.ic_notification;
        public static int ic_open_in_new = R.drawable.ic_open_in_new;
        public static int ic_override = R.drawable.ic_override;
        public static int ic_password = R.drawable.ic_password;
        public static int ic_paste = R.drawable.ic_paste;
        public static int ic_pause = R.drawable.ic_pause;
        public static int ic_play = R.drawable.ic_play;
        public static int ic_policy = R.drawable.ic_policy;
        public static int ic_refresh = R.drawable.ic_refresh;
        public static int ic_save = R.drawable.ic_save;
        public static int ic_security = R.drawable.ic_security;
        public static int ic_select_all = R.drawable.ic_select_all;
        public static int ic_share = R.drawable.ic_share;
        public static int ic_skip_next = R.drawable.ic_skip_next;
        public static int ic_skip_previous = R.drawable.ic_skip_previous;
        public static int ic_syntax_highlight = R.drawable.ic_syntax_highlight;
        public static int ic_text_format = R.drawable.ic_text_format;
        public static int ic_theme = R.drawable.ic_theme;
        public static int ic_timeout = R.drawable.ic_timeout;
        public static int ic_timestamp = R.drawable.ic_timestamp;
        public static int ic_transfer = R.drawable.ic_transfer;
        public static int ic_update = R.drawable.ic_update;
        public static int ic_upload = R.drawable.ic_upload;
        public static int ic_user = R.drawable.ic_user;
        public static int ic_visibility = R.drawable.ic_visibility;
        /**
         * path_gradinet keeps the exact spelling of its R.drawable counterpart. Changing the
         * spelling on one side only would leave this initializer without a field to read and stop
         * the build.
         */
        public static int path_gradinet = R.drawable.path_gradinet;
        public static int path_onpress_colors = R.drawable.path_onpress_colors;
        public static int skeleton_shape = R.drawable.skeleton_shape;
        /**
         * sort here shares its simple name with AppResources.string.sort. Static on-demand imports
         * of both groups would make a bare sort ambiguous, so qualify it with its group.
         */
        public static int sort = R.drawable.sort;
    }

    /** Style resource identifiers. */
    public static final class style {
        private style() {
        }

        /**
         * Base_Theme_FTPClient and Theme_FTPClient are two independent values. This class records
         * no link between them, so any relation between the two styles lives outside it.
         */
        public static int Base_Theme_FTPClient = R.style.Base_Theme_FTPClient;
        public static int Theme_FTPClient = R.style.Theme_FTPClient;
    }

    /** XML resource identifiers. */
    public static final class xml {
        private xml() {
        }

        /**
         * The xml group copies its five values together on first use. Each is read independently
         * of the others, so a missing R.xml entry affects only its own line.
         */
        public static int backup_rules = R.xml.backup_rules;
        public static int data_extraction_rules = R.xml.data_extraction_rules;
        public static int file_provider_paths = R.xml.file_provider_paths;
        public static int locales_config = R.xml.locales_config;
        public static int preferences = R.xml.preferences;
    }

    /** View resource identifiers. */
    public static final class id {
        private id() {
        }

        /**
         * Entries here, as in the other groups, follow ASCII name order, where uppercase sorts
         * before underscore and underscore before lowercase. That is why btnPrevious precedes
         * btn_apply and cancelButton precedes cancel_button. Insert new ids at their sorted spot
         * to keep scanning by eye reliable.
         */
        public static int action_add = R.id.action_add;
        public static int action_change_permissions = R.id.action_change_permissions;
        public static int action_copy = R.id.action_copy;
        public static int action_create_file = R.id.action_create_file;
        public static int action_create_folder = R.id.action_create_folder;
        public static int action_cut = R.id.action_cut;
        public static int action_delete_file = R.id.action_delete_file;
        public static int action_done_edit_connection = R.id.action_done_edit_connection;
        public static int action_downupload_file = R.id.action_downupload_file;
        public static int action_edit = R.id.action_edit;
        public static int action_encoding = R.id.action_encoding;
        public static int action_paste_main = R.id.action_paste_main;
        public static int action_rename_file = R.id.action_rename_file;
        public static int action_save = R.id.action_save;
        public static int action_search = R.id.action_search;
        public static int action_select_all = R.id.action_select_all;
        public static int action_settings = R.id.action_settings;
        public static int action_share = R.id.action_share;
        public static int action_syntax_highlight = R.id.action_syntax_highlight;
        public static int ad_body = R.id.ad_body;
        public static int ad_call_to_action = R.id.ad_call_to_action;
        public static int ad_container = R.id.ad_container;
        public static int ad_headline = R.id.ad_headline;
        public static int ad_icon = R.id.ad_icon;
        public static int archiveContainer = R.id.archiveContainer;
        public static int archiveRecyclerView = R.id.archiveRecyclerView;
        public static int archiveTitle = R.id.archiveTitle;
        public static int audioDuration = R.id.audioDuration;
        public static int audioPlayerContainer = R.id.audioPlayerContainer;
        public static int audioTitle = R.id.audioTitle;
        public static int breadcrumb_name = R.id.breadcrumb_name;
        public static int breadcrumb_recycler = R.id.breadcrumb_recycler;
        public static int breadcrumb_scroll = R.id.breadcrumb_scroll;
        public static int breadcrumb_separator = R.id.breadcrumb_separator;
        public static int btnExtract = R.id.btnExtract;
        public static int btnNext = R.id.btnNext;
        public static int btnOpenExternal = R.id.btnOpenExternal;
        public static int btnPlayPause = R.id.btnPlayPause;
        public static int btnPrevious = R.id.btnPrevious;
        public static int btn_apply = R.id.btn_apply;
        public static int btn_cancel = R.id.btn_cancel;
        /**
         * btn_preset_644, btn_preset_755 and btn_preset_777 are ordinary id fields. Their digits
         * belong to the names only, and no such numbers are stored or used by this class.
         */
        public static int btn_preset_644 = R.id.btn_preset_644;
        public static int btn_preset_755 = R.id.btn_preset_755;
        public static int btn_preset_777 = R.id.btn_preset_777;
        public static int btn_send = R.id.btn_send;
        /**
         * cancelButton and cancel_button are two different fields copied from two different R.id
         * entries. They differ only in naming style, so using the wrong spelling still compiles
         * and silently yields a different value.
         */
        public static int cancelButton = R.id.cancelButton;
        public static int cancel_button = R.id.cancel_button;
        /**
         * The nine cb_* ids are separate fields in name order, so group comes before others and
         * others before owner. This class provides no array or mapping to any bit layout, so code
         * that needs them in a fixed order must list each field itself.
         */
        public static int cb_group_execute = R.id.cb_group_execute;
        public static int cb_group_read = R.id.cb_group_read;
        public static int cb_group_write = R.id.cb_group_write;
        public static int cb_others_execute = R.id.cb_others_execute;
        public static int cb_others_read = R.id.cb_others_read;
        public static int cb_others_write = R.id.cb_others_write;
        public static int cb_owner_execute = R.id.cb_owner_execute;
        public static int cb_owner_read = R.id.cb_owner_read;
        public static int cb_owner_write = R.id.cb_owner_write;
        public static int checkbox_device_info = R.id.checkbox_device_info;
        public static int connectionAtTextView = R.id.connectionAtTextView;
        public static int connectionDeleteImageButton = R.id.connectionDeleteImageButton;
        public static int connectionEditImageButton = R.id.connectionEditImageButton;
        public static int connectionHostTextView = R.id.connectionHostTextView;
        public static int connectionModeTextView = R.id.connectionModeTextView;
        public static int connectionNameTextView = R.id.connectionNameTextView;
        public static int connectionPortTextView = R.id.connectionPortTextView;
        public static int connectionUserTextView = R.id.connectionUserTextView;
        public static int connectionsRecyclerView = R.id.connectionsRecyclerView;
        public static int connections_empty = R.id.connections_empty;
        public static int connections_empty_layout = R.id.connections_empty_layout;
        public static int currentTime = R.id.currentTime;
        public static int current_file_name = R.id.current_file_name;
        public static int current_file_percentage = R.id.current_file_percentage;
        public static int current_file_progress = R.id.current_file_progress;
        public static int current_file_size = R.id.current_file_size;
        public static int dataChannelProtectionSwitch = R.id.dataChannelProtectionSwitch;
        public static int descending_checkbox = R.id.descending_checkbox;
        public static int dialog_message = R.id.dialog_message;
        public static int dialog_progress_text = R.id.dialog_progress_text;
        public static int dialog_title = R.id.dialog_title;
        public static int documentActionContainer = R.id.documentActionContainer;
        public static int documentWebView = R.id.documentWebView;
        public static int editAnonymousSwitch = R.id.editAnonymousSwitch;
        public static int editCharsetSpinner = R.id.editCharsetSpinner;
        public static int editHostEditText = R.id.editHostEditText;
        public static int editLocalDirEditText = R.id.editLocalDirEditText;
        public static int editNameEditText = R.id.editNameEditText;
        public static int editPassEditText = R.id.editPassEditText;
        public static int editPortEditText = R.id.editPortEditText;
        public static int editProtocolSpinner = R.id.editProtocolSpinner;
        public static int editRemoteDirEditText = R.id.editRemoteDirEditText;
        public static int editSshKeyPathEditText = R.id.editSshKeyPathEditText;
        public static int editUserEditText = R.id.editUserEditText;
        public static int edit_message = R.id.edit_message;
        public static int emptyStateLayout = R.id.emptyStateLayout;
        public static int emptyStateText = R.id.emptyStateText;
        public static int feedback_type_group = R.id.feedback_type_group;
        public static int fileDetailsTextView = R.id.fileDetailsTextView;
        /**
         * fileIcon, file_icon, fileName, file_name, fileNameTextView, fileSize and file_size are
         * all distinct ids. The camelCase and underscore forms are not aliases, and each copies
         * its own R.id value.
         */
        public static int fileIcon = R.id.fileIcon;
        public static int fileIconContainer = R.id.fileIconContainer;
        public static int fileImageView = R.id.fileImageView;
        public static int fileInfoTextView = R.id.fileInfoTextView;
        public static int fileName = R.id.fileName;
        public static int fileNameTextView = R.id.fileNameTextView;
        public static int fileSize = R.id.fileSize;
        public static int fileStatusIcon = R.id.fileStatusIcon;
        public static int fileTypeBadge = R.id.fileTypeBadge;
        public static int file_icon = R.id.file_icon;
        /**
         * file_name also exists in the string group. AppResources.id.file_name comes from R.id and
         * AppResources.string.file_name from R.string, so each use must carry its group prefix.
         */
        public static int file_name = R.id.file_name;
        public static int file_size = R.id.file_size;
        public static int filesRecycler = R.id.filesRecycler;
        public static int ftpViewPager = R.id.ftpViewPager;
        public static int ftpsSettingsLayout = R.id.ftpsSettingsLayout;
        public static int imageView = R.id.imageView;
        public static int implicitSslSwitch = R.id.implicitSslSwitch;
        public static int loadConnectionProgressBar = R.id.loadConnectionProgressBar;
        public static int loadFilesFrame = R.id.loadFilesFrame;
        public static int main = R.id.main;
        public static int main_placeholder = R.id.main_placeholder;
        public static int minimizeButton = R.id.minimizeButton;
        public static int modeRadioGroup = R.id.modeRadioGroup;
        /**
         * name, size and time in this group each have a same-named field in string. The id and
         * string versions copy from different R groups, so the qualifier alone decides which value
         * a caller receives.
         */
        public static int name = R.id.name;
        public static int native_ad_view = R.id.native_ad_view;
        public static int noFilesTextView = R.id.noFilesTextView;
        public static int portLabel = R.id.portLabel;
        /**
         * privacy_settings here and privacy_settings in the string group are different fields, one
         * copied from R.id and one from R.string.
         */
        public static int privacy_settings = R.id.privacy_settings;
        public static int progressBar = R.id.progressBar;
        public static int progress_circular = R.id.progress_circular;
        public static int protocolIcon = R.id.protocolIcon;
        public static int protocolText = R.id.protocolText;
        public static int radioActive = R.id.radioActive;
        public static int radioPassive = R.id.radioPassive;
        public static int radio_bug_report = R.id.radio_bug_report;
        public static int radio_feature_request = R.id.radio_feature_request;
        public static int radio_general_feedback = R.id.radio_general_feedback;
        public static int refreshButton = R.id.refreshButton;
        public static int seekBar = R.id.seekBar;
        public static int settings_container = R.id.settings_container;
        public static int sftpSettingsLayout = R.id.sftpSettingsLayout;
        public static int size = R.id.size;
        public static int skeletonIcon = R.id.skeletonIcon;
        public static int skeletonRecycler = R.id.skeletonRecycler;
        public static int sshKeyPathInputLayout = R.id.sshKeyPathInputLayout;
        public static int status_text = R.id.status_text;
        public static int strictHostKeyCheckingSwitch = R.id.strictHostKeyCheckingSwitch;
        public static int swipeRefreshLayout = R.id.swipeRefreshLayout;
        public static int tab_layout = R.id.tab_layout;
        public static int textEditor = R.id.textEditor;
        public static int time = R.id.time;
        public static int toolbar = R.id.toolbar;
        public static int totalTime = R.id.totalTime;
        public static int transfer_elapsed = R.id.transfer_elapsed;
        public static int transfer_eta = R.id.transfer_eta;
        public static int transfer_size = R.id.transfer_size;
        public static int transfer_speed = R.id.transfer_speed;
        public static int transfer_stats_header = R.id.transfer_stats_header;
        public static int transfer_title = R.id.transfer_title;
        public static int tv_current_permissions = R.id.tv_current_permissions;
        public static int tv_file_name = R.id.tv_file_name;
        public static int tv_octal_value = R.id.tv_octal_value;
        /**
         * The id group ends here. Its first read copies every id value listed above, even when the
         * caller needs only one of them.
         */
        public static int videoView = R.id.videoView;
    }

    /** Array resource identifiers. */
    public static final class array {
        private array() {
        }

        /**
         * The array group holds four independent values. theme_entries and theme_values, like
         * timeout_entries and timeout_values, sit side by side because of name order only, and
         * this class links none of them to another.
         */
        public static int theme_entries = R.array.theme_entries;
        public static int theme_values = R.array.theme_values;
        public static int timeout_entries = R.array.timeout_entries;
        public static int timeout_values = R.array.timeout_values;
    }

    /** Color resource identifiers. */
    public static final class color {
        private color() {
        }

        /**
         * The color group copies its values on first use like the others. black, red, white and
         * yellow are entry names, and their fields hold whatever R.color has under those names,
         * with nothing computed here.
         */
        public static int black = R.color.black;
        public static int breadcrumb_background = R.color.breadcrumb_background;
        public static int breadcrumb_separator_color = R.color.breadcrumb_separator_color;
        public static int breadcrumb_text_color = R.color.breadcrumb_text_color;
        public static int card_background = R.color.card_background;
        /**
         * colorPrimary and primary_color are separate fields from separate R.color entries, as are
         * divider and divider_color. The naming style does not make any of them an alias of
         * another.
         */
        public static int colorPrimary = R.color.colorPrimary;
        public static int dialog_background = R.color.dialog_background;
        public static int divider = R.color.divider;
        public static int divider_color = R.color.divider_color;
        public static int error_background = R.color.error_background;
        public static int error_color = R.color.error_color;
        public static int focused_background = R.color.focused_background;
        public static int focused_border = R.color.focused_border;
        public static int ic_launcher_background = R.color.ic_launcher_background;
        public static int pressed_background = R.color.pressed_background;
        public static int primary_color = R.color.primary_color;
        public static int progress_track = R.color.progress_track;
        public static int red = R.color.red;
        public static int secondary_color = R.color.secondary_color;
        public static int selection_background = R.color.selection_background;
        public static int selection_border = R.color.selection_border;
        public static int text_primary = R.color.text_primary;
        public static int text_secondary = R.color.text_secondary;
        public static int trans_selection = R.color.trans_selection;
        public static int white = R.color.white;
        public static int yellow = R.color.yellow;
    }

    /** Dimension resource identifiers. */
    public static final class dimen {
        private dimen() {
        }

        /**
         * The dimen group has two fields and is the last group. Reading either one copies both,
         * and its initialization is independent of every other group's.
         */
        public static int material_generic_title = R.dimen.material_generic_title;
        public static int padding_normal = R.dimen.padding_normal;
    }
}
