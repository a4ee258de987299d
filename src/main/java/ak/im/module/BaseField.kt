/*
 * Describes a form field by a nullable id, name and type, plus required and in-list switches that
 * both start false. It also collects the string keys and values used in field definitions: type
 * names, rule keys and attachment keys.
 */
package ak.im.module

/**
 * Open for subclassing; all three constructor values are mutable and may be null.
 */
open class BaseField(var id:String?,var name:String?,var type:String?){
  var isRequired = false
  var isInList = false
  companion object {
    const val RULES_KEY = "rules"
    const val ID_END_TIME = "endtime"
    const val ID_START_TIME = "starttime"
    const val ID_KEY = "id"
    const val NAME_KEY = "name"
    const val TYPE_KEY = "type"
    const val TYPE_INPUT = "input"
    const val TYPE_TEXT_AREA = "textarea"
    const val TYPE_SELECT = "select"
    const val TYPE_DATE_TIME = "datetime"
    const val TYPE_DEP = "department"
    const val TYPE_USER = "user"
    const val TYPE_ATTACH = "attachment"
    const val IS_IN_LIST_KEY = "inlist"
    const val IS_REQUIRED_KEY = "required"
    const val MIN_LEN_KEY = "minlength"
    const val MAX_LEN_KEY = "maxlength"
    const val MAX_COUNT_KEY = "maxcount"
    const val MAX_SIZE_KEY = "maxsize"
    const val APPROVER_KEY = "approver"
    const val APPROVERS_KEY = "approvers"
    const val MULTIPLE_KEY = "multiple"
    const val ATTACHS_KEY = "attachments"
    const val HINT_KEY = "hint"
    const val SELECT_VALUE_KEY = "selectvalue"
    const val FILED_SPECIAL_CC = "cc"
    /**
     * Same string as NAME_KEY, used inside attachment entries.
     */
    const val ATTACH_NAME_KEY = "name"
    const val ATTACH_SIZE_KEY = "size"
    const val ATTACH_THUMB_KEY_KEY = "thumbkey"
    const val ATTACH_FILE_KEY_KEY = "filekey"
  }
}
