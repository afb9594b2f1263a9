/*
 * Groups FlexRay LPdus whose use intervals never overlap in time, and is called as XPath functions
 * on the configuration data model. Reconfig is the entry point: it climbs from the LPdu container
 * to the cluster and reads the slot and cycle timing. It then runs GetAllLPdusRefs,
 * GetLPduActions, AddValuesFromFrameTrigg, GetIntervals, FindReconfigurableLPdus,
 * GetAllMaximalReconfigLPdusGroup and GetFinalReconfigLPdusGroup in that order, each filling
 * static collections that the next one reads. Times are macroticks across cycles 0 to 63, computed
 * as cycle times cycle length plus an offset. GetReconfigString and GetNumberOfReconfLPdu only
 * read the groups left by the last Reconfig call, and errors and warnings go to StatusClass.
 */
package elnerix.tresos.flexray;

import dreisoft.tresos.datamodel2.api.model.DCtxt;
import dreisoft.tresos.datamodel2.api.model.xpath.AbstractXPathFunctions;
import dreisoft.tresos.datamodel2.api.model.xpath.CurrentContext;
import dreisoft.tresos.lib2.api.log.APIInvalidOperationException;

import elnerix.tresos.flexray.StatusClass.ErrorType;
import elnerix.tresos.flexray.StatusClass.WarningType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class ReconfigurationClass 
extends AbstractXPathFunctions
{
    /**
     * All shared state is static and is created only here, so an instance must exist before the
     * static Reconfig runs; each new instance replaces the collections and resets the node names.
     */
    public ReconfigurationClass()
    {
    	_LPduOperations = new HashMap<Integer, Map<Integer, MBAction> >();
    	_LPduIntervals = new HashMap<Integer, Map<Integer, Integer> >();
    	_ComparedLPdus = new HashMap<Integer, ArrayList<Integer> >();
    	_ReconfigLPdus = new HashMap<Integer, ArrayList<Integer> >();
    	_ActionDetails = new HashMap<Integer, ActionDetails >();
        _LPdus = new ArrayList<String>();
        _ListPdus = new ArrayList<Integer>();
        _SharingLPduGroups = new ArrayList<Set<Integer>>();
        
    	// Node names stay empty until SetVersionsString fills them for the detected version; only
    	// _sFrIfJob has a value before that.
    	_sFrIfJobList = "";
    	_sGdStaticSlot = "";
    	_sGMacroPerCycle = "";
    	_sGNumberOfStaticSlots = "";
    	_sFrIfJob = "FrIfJob";
    	_sFrIfVBTriggeringRef = "";
    	_sFrIfBaseCycle = "";
    	_sFrIfCycleRepetition = "";
    	_sFrIfSlotId = "";
    	_sFrIfCycle = "";
    	_sFrIfMacrotick = "";
    	_sFrIfCommunicationOperation = "";
    	_sFrIfCommunicationAction = "";
    	_sFrIfCommunicationOperationIdx = "";
    	_sFrIfReconfigurable = "";
    	_sFrIfLPduIdxRef = "";
    	_sFrIfLPduIdx = "";
    	_iMajorVersion = 0;
    	_iMinorVersion = 0;
    	// Type name matched against var.getType() before a node value is parsed as an integer.
    	_Integer = "INTEGER";
    	_CC = "";
    	_Configuration = "";
    }
    
    /**
     * LPdu index to its actions, keyed by time in macroticks; filled by GetLPduActions and
     * AddValuesFromFrameTrigg, and pruned by AddValuesFromFrameTrigg and GetIntervals.
     */
    private static Map<Integer, Map<Integer, MBAction> > _LPduOperations;
    /**
     * LPdu index to its use intervals as start time to end time; an end below its start means the
     * interval runs past cycle 63 into the next round.
     */
    private static Map<Integer, Map<Integer, Integer> > _LPduIntervals;
    /**
     * Pairs of LPdus found to have intersecting intervals, each pair kept in the list under one of
     * its two indices.
     */
    private static Map<Integer, ArrayList<Integer> > _ComparedLPdus;
    /**
     * Pairs of LPdus whose intervals never intersect, stored like _ComparedLPdus; these are the
     * links the group search follows.
     */
    private static Map<Integer, ArrayList<Integer> > _ReconfigLPdus;
    /**
     * Details for warning texts, keyed by the same time values as _LPduOperations but shared by
     * all LPdus.
     */
    private static Map<Integer, ActionDetails > _ActionDetails;
    /**
     * Data model paths of the LPdus whose job operations are recorded.
     */
    private static ArrayList<String> _LPdus;
    /**
     * Each LPdu index that reached FindReconfigurableLPdus; the starting candidates of the group
     * search.
     */
    private static ArrayList<Integer> _ListPdus;
    /**
     * Groups in which each pair of LPdus has no intersecting intervals; after
     * GetFinalReconfigLPdusGroup no LPdu is in two groups.
     */
    private static ArrayList<Set<Integer> > _SharingLPduGroups;
    
    private static String _Integer;
    private static String _sFrIfJobList;
    private static String _sGdStaticSlot;
    private static String _sGMacroPerCycle;
    private static String _sGNumberOfStaticSlots;
    private static String _sFrIfJob;
    private static String _sFrIfLPduIdx;
    private static String _sFrIfVBTriggeringRef;
    private static String _sFrIfBaseCycle;
    private static String _sFrIfCycleRepetition;
    private static String _sFrIfSlotId;
    private static String _sFrIfCycle;
    private static String _sFrIfMacrotick;
    private static String _sFrIfCommunicationOperation;
    private static String _sFrIfCommunicationAction;
    private static String _sFrIfCommunicationOperationIdx;
    private static String _sFrIfLPduIdxRef;
    private static String _sFrIfReconfigurable;
    /**
     * Set by Reconfig; selects node names, LPdu filtering and the warning prefix.
     */
    private static int _iMajorVersion;
    private static int _iMinorVersion;
    /**
     * Controller and configuration names used only in warning prefixes.
     */
    private static String _CC;
    private static String _Configuration;
    
    /**
     * Builds a warning text for StatusClass from three parts: a prefix by version (3.0 names CC
     * and configuration, 2.1 only CC, other versions none), the message for the warning type, and
     * the details stored under the action's time.
     */
    private static void StoreWarning(WarningType warningNum, Integer iOperationTime)
    {
    	String sWarningMsg = "";
    	if (_iMajorVersion == 3 && _iMinorVersion == 0)
    		sWarningMsg = "CC [" + _CC + "] Configuration \"" + _Configuration + "\" - ";
    	else if (_iMajorVersion == 2 && _iMinorVersion == 1)
    		sWarningMsg = "CC [" + _CC + "] - ";
    	else
    		sWarningMsg = "";
    	
    	switch (warningNum)
    	{
    	case ePrepareLPdu2Times:
    		sWarningMsg += "PREPARE_LPDU operation occurs 2 times without physical use of LPdu ";
    		break;
    	case eEndOfUse2Times:
    		sWarningMsg += "Physical use of LPdu occurs 2 times without PREPARE_LPDU operation ";
    		break;
    	case eDecoupledTxMisplaced:
    		sWarningMsg += "DECOUPLED_TRANSMISION operation found after physical use of LPdu ";
    		break;
    	case eTxConfirmationMisplaced:
    		sWarningMsg += "TX_CONFIRMATION operation found before physical use of LPdu  ";
    		break;
    	case eRxActionMisplaced:
    		sWarningMsg += "Some receive operation found before physical use of LPdu ";
    		break;
    	default:
    		sWarningMsg += "Unknown error ";
    		break;
    	}
    	
    	// Details are looked up by time alone; with no entry the text ends in "(no details).".
    	ActionDetails actionDetails = _ActionDetails.get(iOperationTime);
    	if (actionDetails != null)
    	{
	    	// End-of-use entries carry the LPdu and slot from the frame triggering instead of the
	    	// job fields, so they are printed with those fields.
	    	if (warningNum != WarningType.eEndOfUse2Times)
	    	{
		    	sWarningMsg += "(FrIfLPduIdx = " + actionDetails._FrIfLPduIdx.toString() + ", ";
		    	sWarningMsg += "FrIfCycle = " + actionDetails._FrIfCycle.toString() + ", ";
		    	sWarningMsg += "FrIfMacrotick = " + actionDetails._FrIfMacrotick + ", ";
		    	sWarningMsg += "FrIfCommunicationOperationIdx = " + actionDetails._FrIfCommunicationOperationIdx.toString() + ", ";
		    	sWarningMsg += "JobName = " + actionDetails._JobName + ").";
	    	}
	    	else
	    	{
		    	sWarningMsg += "(FrIfLPduIdx = " + actionDetails._EndOfUse_LPdu.toString() + ", ";
		    	sWarningMsg += "FrIfCycle = " + actionDetails._FrIfCycle.toString() + ", ";
		    	sWarningMsg += "Slot = " + actionDetails._EndOfUse_Slot.toString() + ").";
	    	}
    	}
    	else
    	{
    		sWarningMsg = sWarningMsg + "(no details).";
    	}
    	
    	StatusClass.StoreWarning(warningNum, sWarningMsg);
    }
    
    // Sort map with operations according to operations time
    private static ArrayList<Integer> GetOrderedActions(Map<Integer, MBAction> mLpduActions)
    {
    	// Insertion sort of the map's time keys into ascending order; keys of one map are
    	// distinct, so no two values compare equal.
    	ArrayList<Integer> lResult = new ArrayList<Integer>();
    	    	
    	Iterator< Integer > itActionsTime = mLpduActions.keySet().iterator();
    	while (itActionsTime.hasNext())
    	{
    		int iTime = itActionsTime.next();    		
    		
    		boolean bFound = false;
    		
    		// Scans from the end for the last value smaller than iTime; the extra decrement after
    		// the hit leaves iPos one below it, so iPos + 2 is the slot just after that value.
    		// Example: with [10, 30] and iTime 20 the hit is at 0, iPos ends at -1 and 20 goes to
    		// index 1, giving [10, 20, 30].
    		int iPos = lResult.size() - 1;
    		while (!bFound && iPos >= 0)
    		{
    			if (iTime > lResult.get(iPos))
    				bFound = true;
    			iPos--;
    		}
    		
    		if (bFound)
    		{
    			if ((iPos + 2) < lResult.size())
    			{
    				lResult.add(iPos + 2, iTime);
    			}
    			else
    			{
    				lResult.add(iTime);
    			}
    		}
    		else
    		{
    			// No smaller value exists, so iTime becomes the new first element.
    			if (lResult.size() > 0)
    				lResult.add(0, iTime); // Pretty slow - try to remember last position
    			else
    				lResult.add(iTime);
    		}
    	}
    	
    	return lResult;
    }
    
    private static boolean AlreadyReconfig(int firstLPduIndex, int secondLPduIndex)
    {
    	// Tells whether SaveReconfLPdus has recorded the pair as free of intersection.
    	boolean bReconfig = false;
    	
    	// The pair is looked up under the first index, then under the second, as it may be stored
    	// under either key.
    	if (_ReconfigLPdus.containsKey(firstLPduIndex))
    	{
    		bReconfig = _ReconfigLPdus.get(firstLPduIndex).contains(secondLPduIndex);
    	}
    	if (!bReconfig && _ReconfigLPdus.containsKey(secondLPduIndex))
    	{
    		bReconfig = _ReconfigLPdus.get(secondLPduIndex).contains(firstLPduIndex);
    	}
    	
    	return bReconfig;
    }
    
    /**
     * Records the pair only under firstLPduIndex; readers use AlreadyReconfig, which checks both
     * orders, and FindReconfigurableLPdus skips recorded pairs, so no duplicate check is made.
     */
    private static void SaveReconfLPdus(int firstLPduIndex, int secondLPduIndex)
    {
    	ArrayList<Integer> alReconfiguredLPdus = null;
    	
    	if (_ReconfigLPdus.containsKey(firstLPduIndex))
    	{
    		alReconfiguredLPdus = _ReconfigLPdus.get(firstLPduIndex);
    	}
    	else
    	{
    		alReconfiguredLPdus = new ArrayList<Integer>();
    		_ReconfigLPdus.put(firstLPduIndex, alReconfiguredLPdus);
    	}
    	
    	alReconfiguredLPdus.add(secondLPduIndex);
    }
    
    /**
     * Records an intersecting pair under compLPduIndex, with the same layout as SaveReconfLPdus.
     */
    private static void SaveComparedLPdus(int compLPduIndex, int pduIndex)
    {
    	ArrayList<Integer> alComparedLPdus = null;
    	
    	if (_ComparedLPdus.containsKey(compLPduIndex))
    	{
    		alComparedLPdus = _ComparedLPdus.get(compLPduIndex);
    	}
    	else
    	{
    		alComparedLPdus = new ArrayList<Integer>();
    		_ComparedLPdus.put(compLPduIndex, alComparedLPdus);
    	}
    	
    	alComparedLPdus.add(pduIndex);
    }
    
    /**
     * Symmetric lookup of intersecting pairs, as AlreadyReconfig does for compatible ones.
     */
    private static boolean AlreadyCompared(int firstLPduIndex, int secondLPduIndex)
    {
    	boolean bCompared = false;
    	
    	if (_ComparedLPdus.containsKey(firstLPduIndex))
    	{
    		bCompared = _ComparedLPdus.get(firstLPduIndex).contains(secondLPduIndex);
    	}
    	if (!bCompared && _ComparedLPdus.containsKey(secondLPduIndex))
    	{
    		bCompared = _ComparedLPdus.get(secondLPduIndex).contains(firstLPduIndex);
    	}
    	
    	return bCompared;
    }
    
    /**
     * Fills _LPdus with the paths of LPdus whose job operations will be recorded. For versions 2.1
     * and 4.0 only LPdus with a FrIfReconfigurable node set to false are taken, and one without
     * that node is skipped; other versions take every LPdu.
     */
    private static void GetAllLPdusRefs(DCtxt lpdus)
    {
    	if (lpdus.getSize() > 0)
    	{
			for (DCtxt lpdu : lpdus.getChildren()) 
			{
				if ((_iMajorVersion == 2 && _iMinorVersion == 1) || (_iMajorVersion == 4 && _iMinorVersion == 0))
				{
					DCtxt frIfReconfig = lpdu.get(_sFrIfReconfigurable);
					if (frIfReconfig != null)
					{
						boolean bReconfig = frIfReconfig.var.getBool();
						
						if (!bReconfig)
						{
							_LPdus.add(lpdu.getPath());
						}
					}
				}
				else
				{
					_LPdus.add(lpdu.getPath());
				}
			}
    	}
    }
    
    /**
     * Reads each job's cycle and macrotick, then each of its communication operations, and maps
     * the action string to MBAction. For LPdus listed in _LPdus it stores the action and its
     * details at time cycle * iCycleLen + macrotick + operation index. Returns false on the first
     * missing or non-integer node, and also when there are no jobs, which stops Reconfig.
     */
    private static boolean GetLPduActions(DCtxt jobNode, final int iCycleLen)
    {
    	boolean bResult = false;
    	
		if (jobNode.getSize() > 0)
		{
			for (DCtxt job : jobNode.getChildren()) 
			{
				DCtxt cycleNumNode = job.get(_sFrIfCycle);
				DCtxt macrotickNode = job.get(_sFrIfMacrotick);
				DCtxt commOperNode = job.get(_sFrIfCommunicationOperation);
				
				if (cycleNumNode == null || macrotickNode == null || commOperNode == null)
				{
					StatusClass.StoreError(ErrorType.eNodeCreateError, "Node cannot be created");
					return bResult;
				}
				
				if (cycleNumNode.var.getType() != _Integer || macrotickNode.var.getType() != _Integer)
				{
					StatusClass.StoreError(ErrorType.eIntegerExpected, "Wrong variable type");
					return bResult;
				}
				
				int iCycle = Integer.valueOf(cycleNumNode.var.getValue());
				int	iMT = Integer.valueOf(macrotickNode.var.getValue());
				
				if (commOperNode.getSize() > 0)
				{
					for (DCtxt operation : commOperNode.getChildren()) 
					{
						DCtxt operationActionNode = operation.get(_sFrIfCommunicationAction);
						DCtxt operationIndex = operation.get(_sFrIfCommunicationOperationIdx);
						DCtxt operationRefNode = operation.get(_sFrIfLPduIdxRef);
												
						if (operationActionNode == null || operationIndex == null || operationRefNode == null)
						{
							StatusClass.StoreError(ErrorType.eNodeCreateError, "Node cannot be created");
							return bResult;
						}
						
						if (operationIndex.var.getType() != _Integer)
						{
							StatusClass.StoreError(ErrorType.eIntegerExpected, "Wrong variable type");
							return bResult;
						}
						
						int iOperationIndex = Integer.valueOf(operationIndex.var.getValue());
						
						String sAction = operationActionNode.var.getValue();
						// Action strings not listed below keep UNKNOWN_ACTION, which GetIntervals
						// skips.
						MBAction mbAction = MBAction.UNKNOWN_ACTION;
						
						if (sAction.compareTo("PREPARE_LPDU") == 0)
						{
							mbAction = MBAction.PREPARE_LPDU;
						}
						else if (sAction.compareTo("RECEIVE_AND_STORE") == 0 ||
								sAction.compareTo("RECEIVE_AND_INDICATE") == 0 ||
								sAction.compareTo("RX_INDICATION") == 0)  
						{
							mbAction = MBAction.RX_ACTION;
						}
						else if (sAction.compareTo("DECOUPLED_TRANSMISSION") == 0)
						{
							mbAction = MBAction.DECOUPLED_TX;
						}
						else if (sAction.compareTo("TX_CONFIRMATION") == 0)
						{
							mbAction = MBAction.TX_CONFIRMATION;
						}
						
						DCtxt lpduNode = null;
						if (operationRefNode.ref.isValid())
							lpduNode = operationRefNode.ref.getRef();
						
						if (lpduNode == null)
						{
							StatusClass.StoreError(ErrorType.eNodeCreateError, "Node cannot be created");
							return bResult;
						}
						
						// Operations on LPdus left out by GetAllLPdusRefs are dropped here without
						// an error.
						if (_LPdus.contains(lpduNode.getPath()))
						{
							DCtxt lpduIndex = lpduNode.get(_sFrIfLPduIdx);
							
							if (lpduIndex == null)
							{
								StatusClass.StoreError(ErrorType.eNodeCreateError, "Node cannot be created");
								return bResult;
							}
							
							int iLPduIndex = Integer.valueOf(lpduIndex.var.getValue());
							if (!_LPduOperations.containsKey(iLPduIndex))
							{
								Map<Integer, MBAction> actionsMB = new HashMap<Integer, MBAction>();
								// Example: cycle 2, cycle length 5000, macrotick 1200 and
								// operation index 3 give time 11203. The index keeps operations of
								// one job at one macrotick apart and in index order; an entry with
								// the same time is overwritten.
								actionsMB.put(iCycle*iCycleLen + iMT + iOperationIndex, mbAction);
								_LPduOperations.put(iLPduIndex, actionsMB);
							}								
							else
							{
								_LPduOperations.get(iLPduIndex).put(iCycle*iCycleLen + iMT + iOperationIndex, mbAction);
							}
							
							// Details go to the shared map under the same time, so StoreWarning
							// can name the job and operation for a warning at that time.
							ActionDetails actionDetails = new ActionDetails();
							actionDetails._FrIfCommunicationOperationIdx = iOperationIndex;
							actionDetails._FrIfCycle = iCycle;
							actionDetails._FrIfMacrotick = iMT;
							actionDetails._FrIfLPduIdx = iLPduIndex;
							actionDetails._JobName = job.getName();
							_ActionDetails.put(iCycle*iCycleLen + iMT + iOperationIndex, actionDetails);
						}
					}
				}
			}
			
			bResult = true;
		}
    	
    	return bResult;
    }
    
    /**
     * Adds an END_OF_USE at the end of the LPdu's slot for each cycle in which it is sent, for
     * every LPdu in a static slot. LPdus whose slot id is above the number of static slots lose
     * their recorded actions, so GetIntervals never sees them. Runs over every LPdu, including
     * ones GetAllLPdusRefs left out; those get only END_OF_USE entries, which GetIntervals later
     * drops.
     */
    private static boolean AddValuesFromFrameTrigg(DCtxt lpdus, final int iStaticSlotLength, final int iCycleLen, final int iStaticSlotsNum)
    {
    	boolean bResult = false;
    	
		if (lpdus.getSize() > 0)
		{
			for (DCtxt lpdu : lpdus.getChildren()) 
			{
				DCtxt lpduIndexNode = lpdu.get(_sFrIfLPduIdx);
				DCtxt frameTriggRefNode = lpdu.get(_sFrIfVBTriggeringRef);
				
				if (lpduIndexNode == null || frameTriggRefNode == null)
				{
					StatusClass.StoreError(ErrorType.eNodeCreateError, "Node cannot be created");
					return bResult;
				}

				DCtxt frameTrigg = null;
				if (frameTriggRefNode.ref.isValid())
					frameTrigg = frameTriggRefNode.ref.getRef();
				
				if (frameTrigg == null)
				{
					StatusClass.StoreError(ErrorType.eNodeCreateError, "Node cannot be created");
					return bResult;
				}
				
				DCtxt baseCycle = frameTrigg.get(_sFrIfBaseCycle);
				DCtxt cycleRepetition = frameTrigg.get(_sFrIfCycleRepetition);
				DCtxt slotId = frameTrigg.get(_sFrIfSlotId);
				
				if (baseCycle == null || cycleRepetition == null || slotId == null)
				{
					StatusClass.StoreError(ErrorType.eNodeCreateError, "Node cannot be created");
					return bResult;
				}
				
				if ((lpduIndexNode.var.getType() == _Integer) && (baseCycle.var.getType() == _Integer) &&
						(cycleRepetition.var.getType() == _Integer) && (slotId.var.getType() == _Integer))
					
				{
					int iLPduIndex = Integer.valueOf(lpduIndexNode.var.getValue());
					int iBaseCycle = Integer.valueOf(baseCycle.var.getValue());
					int iCycleRepetition = Integer.valueOf(cycleRepetition.var.getValue());
					int iSlotID = Integer.valueOf(slotId.var.getValue());
					
					if (iSlotID <= iStaticSlotsNum)
					{
						Map<Integer, MBAction> actionsMB = null;
						if (!_LPduOperations.containsKey(iLPduIndex))
						{
							actionsMB = new HashMap<Integer, MBAction>();
							_LPduOperations.put(iLPduIndex, actionsMB);
						}								
						else
						{
							actionsMB = _LPduOperations.get(iLPduIndex);
						}
						
						
						// Cycles run from the base cycle in steps of the repetition up to 63.
						// Example: base 1, repetition 4, cycle length 5000, slot 10 and slot
						// length 40 give ends at 5400, 25400 and so on up to cycle 61, 16 entries
						// in all.
						for (int cycle = iBaseCycle; cycle < 64; cycle += iCycleRepetition)
						{							
							// End of transmission
							int iEndOfOperationMT = cycle*iCycleLen + iSlotID*iStaticSlotLength;
							
							// A time already used by this LPdu moves the end one macrotick earlier
							// until it is free, so no action is overwritten and the end sorts
							// before the action at that time.
							while (actionsMB.containsKey(iEndOfOperationMT))
							{
								iEndOfOperationMT--;
							}
							
							actionsMB.put(iEndOfOperationMT, MBAction.END_OF_USE);
							
							// An entry already stored at that time is updated in place, so its job
							// fields stay and its cycle is replaced.
							ActionDetails actionDetails = null;
							if (_ActionDetails.containsKey(iEndOfOperationMT))
							{
								actionDetails = _ActionDetails.get(iEndOfOperationMT);
							}
							else
							{
								actionDetails = new ActionDetails();
							}
							
							actionDetails._FrIfCycle = cycle;
							actionDetails._EndOfUse_Slot = iSlotID;
							actionDetails._EndOfUse_LPdu = iLPduIndex;
							_ActionDetails.put(iEndOfOperationMT, actionDetails);
						}
					}
					else
					{						
						if (_LPduOperations.containsKey(iLPduIndex))
						{
							_LPduOperations.remove(iLPduIndex);
						}
					}
				}
				else
				{
					StatusClass.StoreError(ErrorType.eIntegerExpected, "Wrong variable type");
					return bResult;
				}
			}
			
			bResult = true;
		}
    	
    	return bResult;
    }
  
    /**
     * Turns each LPdu's ordered actions into use intervals with the MBState machine. PREPARE_LPDU
     * starts an interval, END_OF_USE marks the physical use, later receive, confirmation or
     * decoupled actions extend the end, and the next PREPARE_LPDU after a use closes the interval.
     * Misplaced actions only produce warnings, and LPdus that never see PREPARE_LPDU lose both
     * intervals and actions. Always returns true.
     */
    private static boolean GetIntervals()
    {
        boolean bResult = true;
        
        MBState mbState = MBState.UNKNOWN;
        Integer iStart = 0; 
        Integer iEnd = 0;
        
        Iterator<Map.Entry< Integer, Map<Integer, MBAction> > > itLPduActions = _LPduOperations.entrySet().iterator();
        
        ArrayList<Integer> alNonReconfLPdus = new ArrayList<Integer>();
        
        while (itLPduActions.hasNext())
        { 
        	mbState = MBState.UNKNOWN;
        	
			Map.Entry< Integer, Map<Integer, MBAction> > entry = itLPduActions.next();
        	
        	Integer iLPduIndex = entry.getKey();
        	Map<Integer, MBAction> mLPduActions = entry.getValue();
        	
        	Map<Integer, Integer> mIntervals = new HashMap<Integer, Integer>();
        	// Stored before the scan, so LPdus that end up UNKNOWN must be removed again below.
        	_LPduIntervals.put(iLPduIndex, mIntervals);
        	
        	ArrayList<Integer> lOrderedActions = GetOrderedActions(mLPduActions);
        	
        	// The bound is read on each pass, so actions appended at the first PREPARE_LPDU are
        	// processed after the last original one. Example: [100 RX, 2000 PREPARE, 3000 END]
        	// becomes [100, 2000, 3000, 100]; END at 3000 makes the state COMMUNICATED and the RX
        	// at 100 sets the end, giving the wrapping interval 2000 to 100.
        	for (int iTimeIndex = 0; iTimeIndex < lOrderedActions.size(); iTimeIndex++) 
        	{
        		Integer iTime = lOrderedActions.get(iTimeIndex);
        		MBAction action = mLPduActions.get(iTime); 

        		switch (action)
        		{
        		case PREPARE_LPDU:
        			// Actions before the first PREPARE_LPDU were ignored while UNKNOWN; only this
        			// first prepare copies them, as the state never returns to UNKNOWN for this
        			// LPdu.
        			if (mbState == MBState.UNKNOWN)
        			{
        				// PREPARE_LPDU found for LPdu after physical use
        				// Move all items to the end of list
        				for (int iPos = 0; iPos < iTimeIndex; iPos++)
        				{
        					lOrderedActions.add(lOrderedActions.get(iPos));
        				}
        			}
        			else
        			{
	        			if (mbState == MBState.COMMUNICATED)
	        			{
	        				// A use took place since the last prepare, so the previous interval is
	        				// complete.
	        				mIntervals.put(iStart, iEnd);
	        			}
	        			else
	        			{
	        				// Two prepares with no use between them: the earlier start is dropped
	        				// without storing an interval.
	        				StoreWarning(WarningType.ePrepareLPdu2Times, iTime);
	        			}
        			}
        			
        			mbState = MBState.USED;
        			iEnd = iTime;
        			iStart = iTime;
        			break;
        		case DECOUPLED_TX:
        			// Decoupled transmission extends the interval but keeps the state; after the
        			// use it also warns.
        			if (mbState != MBState.UNKNOWN)
        			{
        				if (mbState == MBState.COMMUNICATED)
        				{
        					StoreWarning(WarningType.eDecoupledTxMisplaced, iTime);
        				}
        				
        				iEnd = iTime;
        			}
        			break;
        		case RX_ACTION:
        			if (mbState != MBState.UNKNOWN)
        			{
        				// Receive actions are expected after the use; before it they warn but
        				// still extend the interval.
        				if (mbState != MBState.COMMUNICATED)
        				{
        					StoreWarning(WarningType.eRxActionMisplaced, iTime);        					
        				}
        				
        				iEnd = iTime;
        			}
        			break;
        		case TX_CONFIRMATION:
        			if (mbState != MBState.UNKNOWN)
        			{
        				// Same rule as for receive actions: confirmation is expected after the
        				// use.
        				if (mbState != MBState.COMMUNICATED)
        				{
        					StoreWarning(WarningType.eTxConfirmationMisplaced, iTime);        					
        				}
        				
        				iEnd = iTime;
        			}
        			break;
        		case END_OF_USE:
        			// A second use before a new prepare warns and does not move the end.
        			if (mbState == MBState.COMMUNICATED)
        			{
        				StoreWarning(WarningType.eEndOfUse2Times, iTime);
        			}
        			else
        			{
        				// A use before any prepare is ignored here; its copy is handled when the
        				// list wraps round.
        				if (mbState != MBState.UNKNOWN)
        				{
            				mbState = MBState.COMMUNICATED;
            				iEnd = iTime;
        				}
        			}
        			break;
				default:
					break;
        		}
        	}
        	
        	// The last open interval is stored whether or not it reached a use.
        	if (mbState != MBState.UNKNOWN)
        	{
        		mIntervals.put(iStart, iEnd);
        		
        		if (mbState == MBState.USED)
        		{
        			// LPdu jobs should not stay under use forever - just finish processing this LPdu
        			continue;
        		}
        	}
        	else
        	{
        		// Without any PREPARE_LPDU the LPdu is left out of grouping; its actions are
        		// removed after the loop, as removing from _LPduOperations while iterating over it
        		// would break the iterator.
        		_LPduIntervals.remove(iLPduIndex);
        		alNonReconfLPdus.add(iLPduIndex);
        	}
        }
        
        for (Integer iLPduIndex : alNonReconfLPdus)
        {
            if (_LPduOperations.containsKey(iLPduIndex))
            	_LPduOperations.remove(iLPduIndex);
        }
        
        return bResult;
    }
    
    /**
     * Tests each pair of LPdus in _LPduIntervals once and records it as intersecting or
     * compatible; every LPdu is also added to _ListPdus. Always returns true.
     */
    private static boolean FindReconfigurableLPdus(final int iCycleLength)
    {
    	boolean bResult = false;
    	
    	Iterator< Integer > itCurrentLPdus = _LPduIntervals.keySet().iterator();
    	while (itCurrentLPdus.hasNext())
    	{    		
    		int iCurrentLPduIndex = itCurrentLPdus.next();    		
     		
     		_ListPdus.add(iCurrentLPduIndex);

    		Iterator< Integer > itComparedLPdus = _LPduIntervals.keySet().iterator();
    		while (itComparedLPdus.hasNext())
    		{
        		int iComparedLPduIndex = itComparedLPdus.next();
        		
        		if (iComparedLPduIndex == iCurrentLPduIndex)
        			continue;
        		
        		// Pairs already recorded in either order are skipped, so each unordered pair is
        		// tested once.
        		if (AlreadyCompared(iComparedLPduIndex, iCurrentLPduIndex))
        			continue;
        		
        		if (AlreadyReconfig(iComparedLPduIndex, iCurrentLPduIndex))
        			continue;
        		
        		// A pair intersects if any interval of one meets any interval of the other; the
        		// loops stop at the first hit.
        		Map<Integer, Integer> mCurrentIntervals = _LPduIntervals.get(iCurrentLPduIndex);
        		
            	Iterator<Map.Entry< Integer, Integer > > itCurrentIntervals = mCurrentIntervals.entrySet().iterator();
            	
            	boolean bIntersection = false;
            	
                while (itCurrentIntervals.hasNext() && !bIntersection)
                { 
                	Map.Entry< Integer, Integer > entry = itCurrentIntervals.next();    	
                	
                	int iCurrentStart = entry.getKey();
                	int iCurrentEnd = entry.getValue();
                	
            		Map<Integer, Integer> mComparedIntervals = _LPduIntervals.get(iComparedLPduIndex);
            		
                	Iterator<Map.Entry< Integer, Integer > > itCompIntervals = mComparedIntervals.entrySet().iterator();
                	while (itCompIntervals.hasNext() && !bIntersection)
                	{
                		Map.Entry< Integer, Integer > compEntry = itCompIntervals.next();
                		            		
                		// Example with cycle length 1000, a round of 64000: current 63000 to 500
                		// becomes 63000 to 64500; compared 200 to 400 misses it directly, but
                		// shifted to 64200 to 64400 it meets it, so the pair intersects.
                		int iComparedStart = compEntry.getKey();
                		int iComparedEnd = compEntry.getValue();

                		// Some interval can go over the end of cycle = move the End indexes over the end of cycle to get intersect area
                		if (iComparedEnd < iComparedStart)
                			iComparedEnd += 64*iCycleLength;
                		
                		// iCurrentEnd is raised at most once, since after that it is no longer
                		// below its start.
                		if (iCurrentEnd < iCurrentStart)
                			iCurrentEnd += 64*iCycleLength;
		                
		                // Closed-interval overlap test: two intervals that touch at one time value
		                // count as intersecting. Each is also tested one round of cycles later, so an
		                // interval over the end of cycle meets uses in the first cycles.
		                if (!(iComparedEnd < iCurrentStart || iCurrentEnd < iComparedStart) ||
		                		!(iComparedEnd + 64*iCycleLength < iCurrentStart || iCurrentEnd < iComparedStart + 64*iCycleLength) ||
		                		!(iComparedEnd < iCurrentStart + 64*iCycleLength || iCurrentEnd + 64*iCycleLength < iComparedStart))
		                	bIntersection = true;                		
                	}
                }
                
            	// The compared index is the storage key in both cases.
            	if (bIntersection)
            		SaveComparedLPdus(iComparedLPduIndex, iCurrentLPduIndex);
            	else
            	   	SaveReconfLPdus(iComparedLPduIndex, iCurrentLPduIndex);
    		}
    	}
    	
    	bResult = true;
    	
    	return bResult;
    }
    
    /**
     * True when some LPdu in _AlreadyConfigLPdus is compatible with every candidate; any group
     * built from the candidates could still take that LPdu, so none would be maximal and the
     * branch is cut. With no candidates and at least one such LPdu the count 0 matches and it
     * returns true.
     */
    private static boolean FindEnd(ArrayList<Integer> _Candidates, ArrayList<Integer> _AlreadyConfigLPdus)
    {
    	boolean end = false;
    	
    	for (Integer _AlreadyConfigLPdu : _AlreadyConfigLPdus)
		{
    		int configcounter = 0;
    		
    		for (Integer _Candidate : _Candidates)
    		{
    			if (AlreadyReconfig(_Candidate, _AlreadyConfigLPdu))
    				configcounter++;
    		}
    		
			if (configcounter == _Candidates.size())
			{	
				end = true;
				return end;
			}
		}
    	
    	return end;
    }
 
    /**
     * Recursive search for all maximal groups of pairwise compatible LPdus. _PotentialGroupLpdus
     * holds the group being built, _Candidates the LPdus compatible with all of it, and
     * _AlreadyConfigLPdus those compatible with all of it whose groups were already explored. A
     * group is stored when neither a candidate nor an explored LPdu remains, so an LPdu with no
     * compatible partner becomes a group of one.
     */
    private static void FindReconfigLpdusGroup(ArrayList<Integer> _PotentialGroupLpdus, ArrayList<Integer> _Candidates, ArrayList<Integer> _AlreadyConfigLPdus)
    {
    	// Copy to iterate over, as _Candidates shrinks inside the loop.
    	ArrayList<Integer> _CandidatesArray = new ArrayList<Integer>(_Candidates);
    	
    	if (!FindEnd(_Candidates, _AlreadyConfigLPdus))
    	{
    		for (Integer _Candidate : _CandidatesArray)
    		{
    			ArrayList<Integer> _NewCandidates = new ArrayList<Integer>();
    			ArrayList<Integer> _NewAlreadyConfigLPdus = new ArrayList<Integer>();
    			_PotentialGroupLpdus.add(_Candidate);
    			// Integer arguments select remove(Object), so values are removed, not positions.
    			_Candidates.remove(_Candidate);     		
    		
    			for (Integer _NewCandidate : _Candidates)
    			{
    				if (AlreadyReconfig(_Candidate, _NewCandidate))
    					_NewCandidates.add(_NewCandidate);
    			}
    	
    			for (Integer _NewAlreadyConfigLPdu : _AlreadyConfigLPdus)
    			{
    				if (AlreadyReconfig(_Candidate, _NewAlreadyConfigLPdu))
    					_NewAlreadyConfigLPdus.add(_NewAlreadyConfigLPdu);
    			}

    			if (_NewCandidates.isEmpty() && _NewAlreadyConfigLPdus.isEmpty())
    			{
    				_SharingLPduGroups.add(new HashSet<Integer>(_PotentialGroupLpdus));
    			}
    			else
    			{
    				// The new lists belong to this branch, and the recursive call changes them.
    				FindReconfigLpdusGroup(_PotentialGroupLpdus, _NewCandidates, _NewAlreadyConfigLPdus);
    			}
    		
    			// Moving the explored candidate to the excluded list keeps later siblings from
    			// rebuilding the same groups.
    			_AlreadyConfigLPdus.add(_Candidate);
    			_PotentialGroupLpdus.remove(_Candidate);
    		}
    	}
    }
    
    /**
     * Starts the search with every LPdu of _ListPdus as a candidate and an empty group; results go
     * to _SharingLPduGroups. Always returns true.
     */
    private static boolean GetAllMaximalReconfigLPdusGroup()
    {	
    	boolean bResult = false;
    	
    	ArrayList<Integer> _PotentialGroupLpdus = new ArrayList<Integer>();
    	ArrayList<Integer> _Candidates = new ArrayList<Integer>(_ListPdus);
    	ArrayList<Integer> _AlreadyConfigLPdus = new ArrayList<Integer>();

    	FindReconfigLpdusGroup(_PotentialGroupLpdus, _Candidates, _AlreadyConfigLPdus);
    	
    	bResult = true;
    	
    	return bResult;
    }
    
    /**
     * Makes the groups disjoint: after sorting with SizeComparator, a group is kept only if none
     * of its LPdus is in an earlier kept group, so the sort order decides which overlapping group
     * wins. Always returns true.
     */
    private static boolean GetFinalReconfigLPdusGroup()
    {
    	boolean bResult = false;

    	ArrayList<Set<Integer> > _NonSharingLPduGroups = new ArrayList<Set<Integer> >();
    	ArrayList<Integer> _CheckedLPdu = new ArrayList<Integer>();
    	
    	Collections.sort(_SharingLPduGroups, new SizeComparator());
    	
    	for (Set<Integer> _SharingLPduGroup : _SharingLPduGroups)
    	{
    		boolean bCheck = false;
    		for (Integer LPduIndex : _SharingLPduGroup)
    		{
    			if (_CheckedLPdu.contains(LPduIndex))
    			{
    				bCheck = true;
    				break;
    			}
    		}
    		
    		if (bCheck == true)
    		{
    			// Marked groups are removed after the loop, since removing from _SharingLPduGroups
    			// while iterating over it would break the iterator.
    			_NonSharingLPduGroups.add(_SharingLPduGroup);
    		}
    		else
    		{
    			_CheckedLPdu.addAll(_SharingLPduGroup);
    		}
    	}

    	for (Set<Integer> _NonSharingLPduGroup : _NonSharingLPduGroups)
    	{
    		// Sets compare by content, so remove takes out the first group equal to the marked
    		// one.
    		if (_SharingLPduGroups.contains (_NonSharingLPduGroup))
    			_SharingLPduGroups.remove(_NonSharingLPduGroup);
    	}
    	
    	bResult = true;

    	return bResult;
    }
    
    /**
     * Sets the data model node names for the ASR version: 2.1 uses virtual buffer nodes for the
     * LPdu, 3.0 FrIfLPdu nodes, and 4.0 also FrIf-prefixed cluster timing names. Other versions
     * store an error and return false, though the common names are set even then.
     */
    private static boolean SetVersionsString(int asrMajorVersion, int asrMinorVersion)
    {
    	boolean bResult = false;
    	
    	_sFrIfJobList = "FrIfJobList";
    	_sGdStaticSlot = "GdStaticSlot";
    	_sGMacroPerCycle = "GMacroPerCycle";
    	_sGNumberOfStaticSlots = "GNumberOfStaticSlots";
    	_sFrIfJob = "FrIfJob";
    	_sFrIfVBTriggeringRef = "FrIfVBTriggeringRef";
    	_sFrIfBaseCycle = "FrIfBaseCycle";
    	_sFrIfCycleRepetition = "FrIfCycleRepetition";
    	_sFrIfSlotId = "FrIfSlotId";
    	_sFrIfCycle = "FrIfCycle";
    	_sFrIfMacrotick = "FrIfMacrotick";
    	_sFrIfCommunicationOperation = "FrIfCommunicationOperation";
    	_sFrIfCommunicationAction = "FrIfCommunicationAction";
    	_sFrIfCommunicationOperationIdx = "FrIfCommunicationOperationIdx";
    	_sFrIfReconfigurable = "FrIfReconfigurable";
    	
    	if (asrMajorVersion == 2 && asrMinorVersion == 1)
    	{
        	_sFrIfLPduIdxRef = "FrIfVirtualBufferRef";
        	_sFrIfLPduIdx = "FrIfVirtualBufferIdx";
    	}
    	else if (asrMajorVersion == 3 && asrMinorVersion == 0)
    	{
        	_sFrIfLPduIdxRef = "FrIfLPduIdxRef";
        	_sFrIfLPduIdx = "FrIfLPduIdx";
    	}
    	else if (asrMajorVersion == 4 && asrMinorVersion == 0)
    	{
        	_sFrIfLPduIdxRef = "FrIfLPduIdxRef";
        	_sFrIfLPduIdx = "FrIfLPduIdx";
        	_sGdStaticSlot = "FrIfGdStaticSlot";
    		_sGMacroPerCycle = "FrIfGMacroPerCycle";
    		_sGNumberOfStaticSlots = "FrIfGNumberOfStaticSlots";
    	}
    	else
    	{
        	StatusClass.StoreError(ErrorType.eUnsupportedVersion, "Unsupported ASR version detected: " + asrMajorVersion + "." + asrMinorVersion);
    		return bResult;
    	}
    	
    	bResult = true;
    	
    	return bResult;
    }
    
    /**
     * Encodes the groups as text: each group is "#" followed by its indices, each followed by a
     * space, so groups {3, 5} and {7} give "#3 5 #7 ". Order within a group follows HashSet
     * iteration, and an empty string means no groups.
     */
    public static Object GetReconfigString(CurrentContext context) throws APIInvalidOperationException 
    {
		String sReconfigString = "";
    	
    	for (Set<Integer> _SharingLPduGroup : _SharingLPduGroups)
    	{
    		sReconfigString = sReconfigString + "#";
    		for (Integer _LPduIndex : _SharingLPduGroup)
    		{
    			sReconfigString = sReconfigString + _LPduIndex.toString() + " ";
    		}
    	}
		
		return getReturnValue(context, sReconfigString);
    }

    /**
     * Number of groups from the last Reconfig run, groups of one included.
     */
    public static Object GetNumberOfReconfLPdu(CurrentContext context) throws APIInvalidOperationException 
    {
    	return getReturnValue(context, _SharingLPduGroups.size());
    }
    
    /**
     * oFrIfLPdu is the LPdu container whose third ancestor holds the job list and cluster timing;
     * the result is a boolean passed through getReturnValue, with details left in StatusClass.
     */
    public static Object Reconfig(CurrentContext context, Object oFrIfLPdu, Object oASRMajorVersion, Object oASRMinorVersion, String sCC, String sConfiguration) 
    throws APIInvalidOperationException
    {    	
		boolean bResult = false;    	
    	
		if (oFrIfLPdu != null && sCC != null && sConfiguration != null)
		{
			StatusClass.ClearAllMessages(context);
			
			DCtxt frIfLPdu = toDCtxt(oFrIfLPdu);
	    	_iMajorVersion = (int) toInt(oASRMajorVersion);
	    	_iMinorVersion = (int) toInt(oASRMinorVersion);
	    	_CC = sCC;
	    	_Configuration = sConfiguration;
	    	
	    	if (frIfLPdu == null)
	    	{
	        	StatusClass.StoreError(ErrorType.eNodeCreateError, "Node cannot be created");
	    		return getReturnValue(context, bResult);
	    	}
	    	
	    	if (!SetVersionsString(_iMajorVersion, _iMinorVersion))
	    	{
	    		return getReturnValue(context, bResult);
	    	}
	    	
			DCtxt FrIfCC = frIfLPdu.getParent();
	    	if(FrIfCC == null)
	    	{
	        	StatusClass.StoreError(ErrorType.eNodeCreateError, "Node cannot be created");
	    		return getReturnValue(context, bResult);
	    	}
	    	
	    	DCtxt FrIfController = FrIfCC.getParent();
	    	if (FrIfController == null)
	    	{
	    		StatusClass.StoreError(ErrorType.eNodeCreateError, "Node cannot be created");
	    		return getReturnValue(context, bResult);
	    	}
			
	    	DCtxt FrIfCluster = FrIfController.getParent();
	    	if (FrIfCluster == null)
	    	{
	    		StatusClass.StoreError(ErrorType.eNodeCreateError, "Node cannot be created");
	    		return getReturnValue(context, bResult);
	    	}
	    	
	    	// Cluster timing: static slot length and cycle length in macroticks, and the number of
	    	// static slots, which separates static from dynamic slots.
	    	DCtxt frIfJobList = FrIfCluster.get(_sFrIfJobList);
	    	DCtxt staticSlotLen = FrIfCluster.get(_sGdStaticSlot);
	    	DCtxt cycleLength = FrIfCluster.get(_sGMacroPerCycle);
	    	DCtxt staticSlots = FrIfCluster.get(_sGNumberOfStaticSlots);
	    	
	    	if (frIfJobList == null || staticSlotLen == null || cycleLength == null || staticSlots == null)
	    	{
	    		StatusClass.StoreError(ErrorType.eNodeCreateError, "Node cannot be created");
	    		return getReturnValue(context, bResult);
	    	}
	    		    		    	
	    	DCtxt frIfJob = frIfJobList.get(_sFrIfJob);
	    	if (frIfJob == null)
	    	{
	    		StatusClass.StoreError(ErrorType.eNodeCreateError, "Node cannot be created");
	    		return getReturnValue(context, bResult);
	    	}
	    	
	    	if ((staticSlotLen.var.getType() == _Integer) &&
	    			(cycleLength.var.getType() == _Integer) &&
	    			(staticSlots.var.getType() == _Integer))
	    	{
	    		int iStaticSlotLen = Integer.valueOf(staticSlotLen.var.getValue());
	    		int iCycleLength = Integer.valueOf(cycleLength.var.getValue());
	    		int iStaticSlotsCnt = Integer.valueOf(staticSlots.var.getValue());
	    		
	    		// Clearing only after all checks pass leaves the previous run's groups readable
	    		// when an early check fails.
	    		_LPduOperations.clear();
	    		_LPdus.clear();
	    		_LPduIntervals.clear();
	    		_ReconfigLPdus.clear();
	    		_ComparedLPdus.clear();
	    		_ListPdus.clear();
	    		_SharingLPduGroups.clear();
	    		
	    		GetAllLPdusRefs(frIfLPdu);
	    		// Each step reads what the previous one filled; && stops at the first step
	    		// returning false, leaving later collections empty.
	    		if (GetLPduActions(frIfJob, iCycleLength) &&
	    				AddValuesFromFrameTrigg(frIfLPdu, iStaticSlotLen, iCycleLength, iStaticSlotsCnt) &&
	    				GetIntervals() && FindReconfigurableLPdus(iCycleLength) &&
	    				GetAllMaximalReconfigLPdusGroup() && GetFinalReconfigLPdusGroup())
	    			bResult = true;
	    	}
	    	else
	    	{
	    		StatusClass.StoreError(ErrorType.eIntegerExpected, "Wrong variable type");
	    		return getReturnValue(context, bResult);
	    	}
		}
		else
		{
	    	StatusClass.StoreError(ErrorType.eBadParameter, "Bad input parameter");
	    	return getReturnValue(context, bResult);
		}
    	
    	return getReturnValue(context, bResult);
    }
    
    
 // **** INTERNAL CLASSES ****
    private enum MBAction 
    {
    	/**
    	 * Given to action strings the job reader does not know; GetIntervals skips it.
    	 */
    	UNKNOWN_ACTION,
    	PREPARE_LPDU,
    	DECOUPLED_TX,
    	RX_ACTION,
    	TX_CONFIRMATION,
    	/**
    	 * Not read from jobs: AddValuesFromFrameTrigg adds one per cycle at the end of the LPdu's
    	 * static slot.
    	 */
    	END_OF_USE
    }
    
    /**
     * Per-LPdu state in GetIntervals: UNKNOWN before the first PREPARE_LPDU, USED after a prepare,
     * COMMUNICATED once the slot's end of use follows.
     */
    private enum MBState
    {
        UNKNOWN,
    	USED,
    	COMMUNICATED    	
    }
}
