/*
 * Gathers error and warning messages into static strings and counters shared by every caller, so
 * entries stored from anywhere accumulate until cleared. StoreError and StoreWarning append
 * numbered entries and skip exact duplicates. The Get and Has methods pass a count, a nonzero flag
 * or the accumulated text to getReturnValue with the current context. The Clear methods and the
 * constructor reset both strings and counts.
 */
package elnerix.tresos.flexray;

import dreisoft.tresos.datamodel2.api.model.xpath.AbstractXPathFunctions;
import dreisoft.tresos.datamodel2.api.model.xpath.CurrentContext;
import dreisoft.tresos.lib2.api.log.APIInvalidOperationException;

public class StatusClass extends AbstractXPathFunctions {

    /**
     * Each constant carries the numeric code printed after "Error " in stored entries; for
     * example, eBadParameter prints as 501.
     */
    public enum ErrorType
    {
        eCCWrongChannel(1),
        eMultipleFrIsNotReferenced(0x10),
        eFrIfUnknownRefToFrCC(0x11),
        eFrIfLPduInvalidFrameTrigRef(0x12),
        eCCWrongWakeupChannel(0x13),
        eFrameTriggWrongChannel(0x14),
        eMultipleFrCCRefs(0x15),
        eFrIfMissing(0x16),
        eFrIfFrameTrigWrongRefToFrameStruct(0x17),
        eInvalidFrIfPduRef(0x18),
        eIntegerExpected(500),
        eBadParameter(501),
        eNodeCreateError(502),
        eBooleanExpected(503),
        eFrMultipleConfig(504),
        eUnsupportedVersion(600);

        private Integer _errorNum;
        int value(){return _errorNum;}

        private ErrorType(Integer value) {
            _errorNum = value;
        }
    };

    /**
     * Codes are printed in decimal, so eRxActionMisplaced (0x71) appears as "Warning 113".
     */
    public enum WarningType
    {
        eFrIfWrongChannel(0x6C),
        ePrepareLPdu2Times(0x6D),
        eEndOfUse2Times(0x6E),
        eDecoupledTxMisplaced(0x6F),
        eTxConfirmationMisplaced(0x70),
        eRxActionMisplaced(0x71);

        private Integer _warningNum;
        int value(){return _warningNum;}

        private WarningType(Integer value) {
            _warningNum = value;
        }
    };

    // Creating an instance resets the shared message state
    public StatusClass(){
        _errorMsg = "";
        _errorCnt = 0;
        _warningMsg = "";
        _warningCnt = 0;
    }

    public static void StoreWarning(WarningType warningType, String warningMsg) {
        // Identical entries are dropped because the whole formatted text, code and message, is
        // searched for, up to the next entry, in what is already stored; the same message under a
        // different warning type is still added. For example, warning 0x6D is stored as
        // "Warning 109: ...".
        String warningToAdd = "\n\nWarning " + warningType.value() + ": " + warningMsg;
        if ((_warningMsg + "\n\n").contains(warningToAdd + "\n\n") == false) {
            _warningMsg = _warningMsg + warningToAdd;
            _warningCnt++;
        }
    }

    public static void StoreError(ErrorType errorType, String errorMsg) {
        String errMsgToAdd = "\n\nError " + errorType.value() + ": " + errorMsg;
        // This is the same duplicate test as in StoreWarning. Appending "\n\n" to both sides makes
        // a match end at an entry boundary, so an entry that is only a prefix of a stored one is
        // still added, such as "Error 501: a" against a stored "Error 501: ab".
        if ((_errorMsg + "\n\n").contains(errMsgToAdd + "\n\n") == false) {
            _errorMsg = _errorMsg + errMsgToAdd;
            _errorCnt++;
        }
    }

    public static Object GetWarningsCount(CurrentContext context) throws APIInvalidOperationException {
        return getReturnValue(context, _warningCnt);
    }

    public static Object GetErrorsCount(CurrentContext context) throws APIInvalidOperationException {
        return getReturnValue(context, _errorCnt);
    }

    public static Object HasWarnings(CurrentContext context) throws APIInvalidOperationException {
        // The flag is derived from the count, so it agrees with GetWarningsCount and is false
        // after any clear.
        return getReturnValue(context, (_warningCnt!=0));
    }

    public static Object HasErrors(CurrentContext context) throws APIInvalidOperationException {
        return getReturnValue(context, (_errorCnt!=0));
    }

    /**
     * Entries are separated by blank lines, and the text begins with "\n\n" once anything is
     * stored; with nothing stored it is the empty string.
     */
    public static Object GetErrors(CurrentContext context) throws APIInvalidOperationException {
        return getReturnValue(context, _errorMsg);
    }

    public static Object GetWarnings(CurrentContext context) throws APIInvalidOperationException {
        return getReturnValue(context, _warningMsg);
    }

    /**
     * The context parameter is not used here; only the warning text and count are reset, and
     * stored errors remain.
     */
    public static void ClearWarnings(CurrentContext context) throws APIInvalidOperationException {
        _warningMsg = "";
        _warningCnt = 0;
    }

    public static void ClearErrors(CurrentContext context) throws APIInvalidOperationException {
        _errorMsg = "";
        _errorCnt = 0;
    }
    
    /**
     * Warnings are cleared first, then errors; neither step depends on the other.
     */
    public static void ClearAllMessages(CurrentContext context) throws APIInvalidOperationException {
        ClearWarnings(context);
        ClearErrors(context);
    }
    /**
     * These fields are static, so all instances and callers share one store. Each count equals the
     * number of entries appended since its last reset.
     */
    private static String _errorMsg = "";
    private static int _errorCnt = 0;
 
    private static String _warningMsg = "";
    private static int _warningCnt = 0;

}
