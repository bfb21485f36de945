/*
 * Catalogs the error kinds the app shows. Each kind pairs an Android string resource for its
 * title, a large and a small drawable icon, and an integer of bit flags. Bit 1 marks a kind as
 * reportable and bit 2 as recoverable. The raw number is private and is read only through
 * isReportable and isRecoverable. Several kinds share the generic title and icons and differ only
 * in their flags.
 */
package com.lorvotor.shareplus.api;

import com.lorvotor.shareplus.R;

public enum ErrorType {
/**
 * Flag 1 sets only the reportable bit: 1 & 1 is 1 and 1 & 2 is 0, so isReportable is true and
 * isRecoverable false.
 */
GENERIC_ERROR(R.string.error, R.drawable.ic_error_general, R.drawable.ic_error_general_small, 1),
/**
 * Same as GENERIC_ERROR except for flag 0, which clears both bits, so the error is neither
 * reportable nor recoverable.
 */
GENERIC_ERROR_NO_REPORT(R.string.error, R.drawable.ic_error_general, R.drawable.ic_error_general_small, 0),

/**
 * Flag 2 sets only the recoverable bit: 2 & 1 is 0 and 2 & 2 is 2, so isRecoverable is true and
 * isReportable false.
 */
CONNECTION_ERROR(R.string.connection_error_title, R.drawable.ic_error_connection, R.drawable.ic_error_connection_small, 2),
/**
 * UNAUTHORIZED, ACCESS_FORBIDDEN and PROXY_AUTHENTICATION_REQUIRED carry the same title, icons and
 * flags, so code using only these getters cannot tell them apart.
 */
UNAUTHORIZED(R.string.authentication_error_title, R.drawable.ic_error_access, R.drawable.ic_error_access_small, 0),
REMOTE_CONFIG_AUTHENTICATION(R.string.remote_config_credentials_title, R.drawable.ic_error_access, R.drawable.ic_error_access_small, 0),
UPLOAD_CONFLICT(R.string.upload_conflict_error, R.drawable.ic_error_access, R.drawable.ic_error_access_small, 0),
UPLOAD_ITEM_PROPERTIES_CONFLICT(R.string.pending_update_conflict, R.drawable.ic_error_general, R.drawable.ic_error_general_small, 0),
ACCESS_FORBIDDEN(R.string.authentication_error_title, R.drawable.ic_error_access, R.drawable.ic_error_access_small, 0),
PROXY_AUTHENTICATION_REQUIRED(R.string.authentication_error_title, R.drawable.ic_error_access, R.drawable.ic_error_access_small, 0),
SERVER_ERROR(R.string.server_error_title, R.drawable.ic_error_general, R.drawable.ic_error_general_small, 1),
REQUEST_FAILED(R.string.request_failed, R.drawable.ic_error_general, R.drawable.ic_error_general_small, 1),
RESPONSE_FORMAT_ERROR(R.string.error, R.drawable.ic_error_general, R.drawable.ic_error_general_small, 1),
RESPONSE_PROCESSING_ERROR(R.string.error, R.drawable.ic_error_general, R.drawable.ic_error_general_small, 1),
/**
 * The only kind with flag 3, both bits set: 3 & 1 is 1 and 3 & 2 is 2, so it is both reportable
 * and recoverable.
 */
SERVER_COMMUNICATION_FAILED(R.string.error, R.drawable.ic_error_general, R.drawable.ic_error_general_small, 3),
GENERIC_APPLICATION_ERROR(R.string.error, R.drawable.ic_error_general, R.drawable.ic_error_general_small, 1),
SERVER_CONNECT_TIMEOUT(R.string.server_connect_timeout_title, R.drawable.ic_error_connection, R.drawable.ic_error_connection_small, 2),
SERVER_CONNECT_ERROR(R.string.error, R.drawable.ic_error_general, R.drawable.ic_error_general_small, 1),
UNKNOWN_HOST(R.string.error, R.drawable.ic_error_general, R.drawable.ic_error_general_small, 1),
NO_ROUTE_TO_HOST(R.string.error, R.drawable.ic_error_general, R.drawable.ic_error_general_small, 1),
SSL_HANDSHAKE_ERROR(R.string.ssl_handshake_error_title, R.drawable.ic_error_access, R.drawable.ic_error_access_small, 0),
INVALID_SPLUS_URI(R.string.invalid_link_title, R.drawable.ic_error_general, R.drawable.ic_error_general_small, 0),
UNKNOWN_SPLUS_URI(R.string.invalid_link_title, R.drawable.ic_error_general, R.drawable.ic_error_general_small, 0),
INVALID_PORTAL(R.string.invalid_portal_title, R.drawable.ic_error_portal, R.drawable.ic_error_portal_small, 0),
OBJECT_NOT_FOUND(R.string.object_not_found_title, R.drawable.ic_error_general, R.drawable.ic_error_general_small, 0),
ELEMENT_IS_NOT_DOCUMENT(R.string.invalid_action_title, R.drawable.ic_error_general, R.drawable.ic_error_general_small, 0),
UNEXPECTED_MODEL_OBJECT_TYPE(R.string.invalid_resource_type_title, R.drawable.ic_error_general, R.drawable.ic_error_general_small, 1),
SEARCH_RESPONSE_ERROR(R.string.query_server_error, R.drawable.ic_error_general, R.drawable.ic_error_general_small, 0),
EDIT_ITEM_UPDATE_ERROR(R.string.server_error_title, R.drawable.ic_error_general, R.drawable.ic_error_general_small, 0),
/**
 * Shares flag 2 with the connection kinds, so a failed upload counts as recoverable but not
 * reportable.
 */
FILE_UPLOAD_ERROR(R.string.file_upload_error_title, R.drawable.ic_error_general, R.drawable.ic_error_general_small, 2),
CHECK_IN_ERROR(R.string.check_in_error_title, R.drawable.ic_error_general, R.drawable.ic_error_general_small, 0),
DISCARD_CHECK_OUT_ERROR(R.string.discard_check_out_error_title, R.drawable.ic_error_general, R.drawable.ic_error_general_small, 0),
PAGING_ERROR_SYNC_LIST(R.string.paging_error_sync_list, R.drawable.ic_error_general, R.drawable.ic_error_general_small, 0),
PAGING_ERROR_NO_SYNC_LIST(R.string.paging_error_no_sync_list, R.drawable.ic_error_general, R.drawable.ic_error_general_small, 0),
GOOGLE_SERVICES_ERROR(R.string.error, R.drawable.ic_error_general, R.drawable.ic_error_general_small, 1),
LICENSE_DECRYPT_ERROR(R.string.error, R.drawable.ic_error_general, R.drawable.ic_error_general_small, 1),
LICENSE_BAD_FORMED(R.string.error, R.drawable.ic_error_general, R.drawable.ic_error_general_small, 1),
LICENSE_LOAD_ERROR(R.string.error, R.drawable.ic_error_general, R.drawable.ic_error_general_small, 1),
LICENSE_VERIFY_ERROR(R.string.error, R.drawable.ic_error_general, R.drawable.ic_error_general_small, 1),
FILE_NOT_FOUND_ERROR(R.string.file_not_found_title, R.drawable.ic_error_general, R.drawable.ic_error_general_small, 0),
ADD_FOLDER_ERROR(R.string.add_folder_error_dialog_title, R.drawable.ic_error_general, R.drawable.ic_error_general_small, 0);

    private int titleRes;
    private int iconRes;
    private int smallIconRes;
    /**
     * Only the two lowest bits are ever tested; any higher bits would be stored but ignored by
     * both getters.
     */
    private int flags;

    /**
     * Each constant calls this once when the enum loads; with no setters, every kind's values stay
     * fixed afterwards.
     */
    ErrorType(int titleRes, int iconRes, int smallIconRes, int flags) {
        this.titleRes = titleRes;
        this.iconRes = iconRes;
        this.smallIconRes = smallIconRes;
        this.flags = flags;
    }

    public int getTitleRes() {
        return titleRes;
    }

    public int getIconRes() {
        return iconRes;
    }

    public int getSmallIconRes() {
        return smallIconRes;
    }

    public boolean isReportable() {
        return (flags & 1) != 0;
    }

    public boolean isRecoverable() {
        return (flags  & 2) != 0;
    }
}
