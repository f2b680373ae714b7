/*
 * Gathers the enums shared by the app. Some carry a value property whose text or number differs
 * from the constant name, such as OUTBOUND with outbound-dial, and any lookup by that text must
 * match it exactly. The rest offer only their names and declaration-order ordinals, so reordering
 * constants changes those ordinals.
 */
package com.app.messia.util

object EnumUtils {

    val TAG = EnumUtils::class.simpleName

    /**
     * Declared in the order PENDING, SEND, DELIVERED, SEEN, giving ordinals 0 to 3.
     */
    enum class MessageState {
        PENDING,
        SEND,
        DELIVERED,
        SEEN
    }

    /**
     * INDIVIDUAL -> 0
     *SECRET -> 1
     * GROUP -> 2
     ***/
    enum class ChatType {
        INDIVIDUAL,
        SECRET,
        GROUP
    }

    /**
     * UNAVAILABLE -> 0
     * AVAILABLE -> 1
     ***/
    enum class PresenceState {
        UNAVAILABLE,
        AVAILABLE
    }

    /**
     * IOS -> 0
     * ANDROID -> 1
     ***/
    enum class DeviceType {
        IOS,
        ANDROID
    }

    /*****
     * 0 : for email
     * 1 : for phone
     ******/
    enum class SignUpType(val value: String) {
        /**
         * The values are the strings "0" and "1", not numbers.
         */
        EMAIL("0"),
        MOBILE("1")
    }

    enum class ContentType {
        TEXT,
        IMAGE,
        VIDEO,
        AUDIO,
        DOCUMENT,
        LOCATION,
        CONTACT,
        INFO
    }

    enum class Status {
        SUCCESS,
        FAILURE,
        CANCELLED
    }

    enum class SearchUserType(val value: Int) {
        /**
         * Values start at 1, so EMAIL has value 1 but ordinal 0.
         */
        EMAIL(1),
        USERNAME(2)
    }

    /**
     * Call Direction
     */
    enum class CallDirection(val value: String) {
        INBOUND("inbound"),
        OUTBOUND("outbound-dial")
    }

    /**
     * Call Status
     */
    enum class CallStatus(val value: String) {
        /**
         * CallStatus values use hyphens where the constant names use underscores, e.g. IN_PROGRESS
         * holds in-progress.
         */
        QUEUED("queued"),
        RINGING("ringing"),
        IN_PROGRESS("in-progress"),
        CANCELED("canceled"),
        COMPLETED("completed"),
        BUSY("busy"),
        FAILED("failed"),
        NO_ANSWER("no-answer")
    }

    enum class PriceUnit(val value: String) {
        USD("USD"),
        EUR("EUR"),
        JPY("JPY")
    }

    enum class ConnectionState {
        CONNECTING,
        CONNECTED,
        AUTHENTICATED,
        DISCONNECTING,
        DISCONNECTED
    }

    enum class NotificationType(val value: String) {
        /**
         * Value casing differs between constants, from Message to DELETEGROUP.
         */
        MESSAGE("Message"),
        SECRET_CHAT("SecretChat"),
        DELETE_GROUP("DELETEGROUP"),
        MEMBER_LEFT_GROUP("LEFTGROUP"),
        ADDED_IN_GROUP("ADDEDINGROUP")
    }

    enum class SettingType(val value: String) {
        SOUND("1"),
        NOTIFICATION("2")
    }

    enum class HtmlPageType {
        PRICACY_POLICIES,
        MESSIA_FAQS
    }

    enum class ImageType {
        GROUP
    }

    enum class UserGroupExitStatus {
        LEAVE,
        REMOVED
    }

    /**
     * NONE -> 0
     * REJECTING -> 1
     ***/
    enum class CallAction
        {
            // ANSWERING, declared third, has ordinal 2.
            NONE,
            REJECTING,
        ANSWERING
    }

}
