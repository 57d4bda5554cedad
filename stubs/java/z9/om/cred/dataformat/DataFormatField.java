// Stand-in for the Z9 platform's class: the fields a credential data format carries.
package z9.om.cred.dataformat;

public enum DataFormatField {
    CRED_NUM, FACILITY_CODE, ISSUE_CODE
}
