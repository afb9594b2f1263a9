/*
 * Mutable holder of one string and six public Integer fields, which the constructor starts at an
 * empty string and zeros.
 */
package elnerix.tresos.flexray;

class ActionDetails{
	/**
	 * Giving every field a value means reading or unboxing an Integer before assignment cannot hit
	 * null.
	 */
	public ActionDetails(){
		_JobName = "";
		_FrIfCycle = 0;
		_FrIfMacrotick = 0; 
		_FrIfCommunicationOperationIdx = 0;
		_FrIfLPduIdx = 0;
		_EndOfUse_Slot = 0;
		_EndOfUse_LPdu = 0;
	}
	public String _JobName;
	public Integer _FrIfCycle;
	public Integer _FrIfMacrotick;
	public Integer _FrIfCommunicationOperationIdx;
	public Integer _FrIfLPduIdx;
	public Integer _EndOfUse_Slot;
	public Integer _EndOfUse_LPdu;
}
