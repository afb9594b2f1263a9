package elnerix.tresos.flexray;

import dreisoft.tresos.datamodel2.api.model.DCtxt;
import dreisoft.tresos.datamodel2.api.model.xpath.AbstractXPathFunctions;
import dreisoft.tresos.datamodel2.api.model.xpath.CurrentContext;
import dreisoft.tresos.lib2.api.log.APIInvalidOperationException;
import elnerix.tresos.flexray.StatusClass.ErrorType;
import elnerix.tresos.flexray.StatusClass.WarningType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class CheckClass extends AbstractXPathFunctions {
	
	private static String _sFrIfConfig = "FrIfConfig";
	private static String _sFrIfCluster = "FrIfCluster";
	private static String _sFrIfController = "FrIfController";
	private static String _sFrIfCtrlref = "FrIfFrCtrlRef";
	private static String _sFrIfLPdu = "FrIfLPdu";
	private static String _sFrIfLPduFrameTriggeringRef = "FrIfVBTriggeringRef";
	private static String _sFrIfFrameTriggering = "FrIfFrameTriggering";
	private static String _sFrIfFrameStructureRef = "FrIfFrameStructureRef";
	private static String _sFrIfFrameStructure = "FrIfFrameStructure";
	private static String _sFrIfPdusInFrame = "FrIfPdusInFrame";
	private static String _sFrIfPduRef = "FrFrIfPduRef";
	private static String _sFrIfChannel = "FrIfChannel";
	private static String _sFrIfChannelA = "FRIF_CHANNEL_A";
	private static String _sFrIfChannelB = "FRIF_CHANNEL_B";
	private static String _sFrIfChannelAB = "FRIF_CHANNEL_AB";
	
	private static String _sFrMultipleConfiguration = "FrMultipleConfiguration";
	private static String _sFrCCVendor = "VendorSpecific";
	private static String _sFrCCSingleChannel = "SingleChannelModeEnabled";
	private static String _sFrChannels = "PChannels";
	private static String _sFrWakeupChannel = "PWakeupChannel";
	private static String _sFrChannelA = "FR_CHANNEL_A";
	private static String _sFrChannelB = "FR_CHANNEL_B";
	private static String _sFrChannelAB = "FR_CHANNEL_AB";
	
	private static String _booleanNode = "BOOLEAN";

	// Returns specific child - if it with same name is found. 
	// Otherwise it creates error message.
	private static DCtxt GetChildByName(DCtxt parentNode, String childName){
		
		DCtxt childNode = null;
		
		if(parentNode == null) {
			StatusClass.StoreError(ErrorType.eBadParameter , "Invalid arguments");
			return childNode;
		}
		
		childNode = parentNode.get(childName);
		if(childNode == null){
			StatusClass.StoreError(ErrorType.eNodeCreateError , "Node " + childName + " cannot be created");
		}
		
		return childNode;
	}
	
	// checks the multiple FrIf use
	private static void CheckMultipleConfiguration(CurrentContext context, DCtxt frNode, DCtxt frIfNode)
		throws APIInvalidOperationException{

		// check null for function parameters
		if( (frNode == null) || (frIfNode == null)){
			StatusClass.StoreError( ErrorType.eBadParameter , "Invalid parameters");
			return;
		}
		
		// Keyed by Fr configuration name; each list collects "config\cluster\controller" paths, so
		// a list's size is the number of FrIf controllers using that configuration.
		Map<String , ArrayList<String>> frCCs = new HashMap<String,ArrayList<String>>();
		
		// Fill in the map with FR configurations
		DCtxt frMultipleConfigs = frNode.get(_sFrMultipleConfiguration);
		// Without this node the map stays empty, so every referenced configuration is reported as
		// not found below.
		if(frMultipleConfigs != null){
			for(DCtxt frMultipleConfig:frMultipleConfigs.getChildren()){
				frCCs.put(frMultipleConfig.getName(),new ArrayList<String>());
			}
		}
		
		DCtxt frIfConfigNode = GetChildByName(frIfNode,_sFrIfConfig);
		if(frIfConfigNode == null) return;
		
		// for all IF configurations
		for(DCtxt frIfConfig:frIfConfigNode.getChildren()){
			DCtxt clusterNode = GetChildByName(frIfConfig,_sFrIfCluster);
			// A missing child node aborts the whole check, not just this branch; the error is
			// already stored by GetChildByName.
			if(clusterNode==null) return;
			// for all IF clusters
			for(DCtxt frIfCluster:clusterNode.getChildren()){
				DCtxt ccNode = GetChildByName(frIfCluster,_sFrIfController);
				if(ccNode==null) return;
				// for all IF Controllers
				for(DCtxt frIfCC : ccNode.getChildren()){
					DCtxt ccRef = GetChildByName(frIfCC,_sFrIfCtrlref);
					if(ccRef==null) return;
					DCtxt frCC = null;
					if (ccRef.ref.isValid()){
						frCC = ccRef.ref.getRef();
					}
					// this should never be called, because it has been already checked
					if(frCC == null){
						StatusClass.StoreError( ErrorType.eFrIfUnknownRefToFrCC, "Referenced Fr CC (\"" +
								ccRef.getName() +
								"\" parameter) in the FrIf Controller configuration \"" + frIfConfig.getName() + "\\" + frIfCluster.getName() + "\\" + frIfCC.getName() +
								"\" does not exist");
						// Unlike the single channel check, a bad reference here skips only this
						// controller, so the other controllers are still counted.
						continue; // don't have to try to access non-existing parent
					}
					// The Fr configuration is two levels up, controller to controller list to
					// configuration; its name is the map key.
					DCtxt allCCs = frCC.getParent();
					if(allCCs==null) {
						StatusClass.StoreError(ErrorType.eNodeCreateError , "Node cannot be created");
						return;
					}
					DCtxt frMultiCfg  = allCCs.getParent();
					if(frMultiCfg==null){
						StatusClass.StoreError(ErrorType.eNodeCreateError , "Node cannot be created");
						return;
					}
					String sFrMultiCfg = frMultiCfg.getName();
					if (!frCCs.containsKey(sFrMultiCfg)){
						//  Unknown reference in the FrIf Controller to the Fr configuration
						// the map is filled with all Fr configurations, so "sFrMultiCfg" is expected to exist in it
						StatusClass.StoreError(ErrorType.eFrMultipleConfig , "Fr configuration \"" +
								sFrMultiCfg + "\" was not found during processing");
						// Skipped so the unknown name is not added to the map, which would count
						// it as a configuration.
						continue;
					}
					frCCs.get(sFrMultiCfg).add(frIfConfig.getName() + "\\" + frIfCluster.getName() + "\\" + frIfCC.getName());
				}
			}
		}
		// Runs only after every controller is counted, since the zero and multiple checks need the
		// final list sizes.
		Iterator<Map.Entry<String, ArrayList<String>>> itFrMultipleConfig = frCCs.entrySet().iterator();
		while(itFrMultipleConfig.hasNext()){
			Map.Entry<String, ArrayList<String>> entry = itFrMultipleConfig.next();
			ArrayList<String> frIfMulti = entry.getValue();
			if(frIfMulti.size() == 0){
				//  Fr configuration is not referenced by FrIf
				StatusClass.StoreError( ErrorType.eMultipleFrIsNotReferenced , "Fr configuration \"" +
						entry.getKey() + "\" - there is no FrIf configuration assigned for this Fr Configuration Set.");
				continue;
			}
			// The message lists every referencing path on its own line, e.g. two FrIf controllers
			// give a header line plus two path lines.
			if(frIfMulti.size()>1){
				//  Fr configuration is referenced multiple times
				String sErrorMsg = "Fr CC in the Fr configuration \"" + entry.getKey() + "\" is referenced more " +
						"that once:";
				for(int i = 0 ; i <frIfMulti.size(); i++){
					sErrorMsg+="\n" + frIfMulti.get(i);
				}
				StatusClass.StoreError( ErrorType.eMultipleFrCCRefs , sErrorMsg);
			}
		}
	}
	
	// Checks the configuration, if single channel mode is used
	// - controller must be able to run the single channel mode
	// - frame triggering on such controller must not use channel AB
	private static void CheckSingleChannelMode(CurrentContext context, DCtxt frIfConfigNode)
		throws APIInvalidOperationException{
		if(frIfConfigNode == null){
			// bad context node parameter
			StatusClass.StoreError( ErrorType.eBadParameter , "Invalid parameters");
			return;
		}
		
		// for all IF configurations
		for(DCtxt frIfConfig:frIfConfigNode.getChildren()){
			DCtxt clusterNode = GetChildByName(frIfConfig,_sFrIfCluster);
			if(clusterNode==null) return;
			// for all IF clusters
			for(DCtxt frIfCluster:clusterNode.getChildren()){
				DCtxt ccNode = GetChildByName(frIfCluster,_sFrIfController);
				if(ccNode==null) return;
				// for all IF Controllers
				for(DCtxt frIfCC : ccNode.getChildren()){
					DCtxt ccRef = GetChildByName(frIfCC,_sFrIfCtrlref);
					if(ccRef==null) return;
					DCtxt frCC = null;
					if (ccRef.ref.isValid()){
						frCC = ccRef.ref.getRef();
					}
					// this should never be called, because it has been already checked
					if(frCC == null){
						StatusClass.StoreError( ErrorType.eFrIfUnknownRefToFrCC, "Referenced Fr CC (\"" +
								ccRef.getName() +
								"\" parameter) in the FrIf Controller configuration \"" + frIfConfig.getName() + "\\" + frIfCluster.getName() + "\\" + frIfCC.getName() +
								"\" does not exist");
						return;
						
					}
					// Reading the single channel mode setting of the controller
					DCtxt frCCVendor = GetChildByName(frCC,_sFrCCVendor);
					if(frCCVendor==null) return;
					DCtxt frSingleChannel = GetChildByName(frCCVendor,_sFrCCSingleChannel);
					if(frSingleChannel==null) return;
					boolean singleChannel = false;
                    
					// Only a BOOLEAN typed value is parsed; anything else stores an error and
					// stops the check instead of being read as false.
					if(_booleanNode.equals(frSingleChannel.var.getType())){
						singleChannel = Boolean.valueOf(frSingleChannel.var.getValue());

					}
					else{
						StatusClass.StoreError(ErrorType.eBooleanExpected, "Boolean value expected");
						return;
					}
					if(singleChannel == true){
						// Check if the FrCC can be used in single channel mode (channel A or B is configured, not channel AB)
						DCtxt frCCchannel = GetChildByName(frCC,_sFrChannels);
						if(frCCchannel==null) return;
						// Channel AB is not possible to select for PChannel in case of single channel mode
						if(frCCchannel.var.getValue().equals(_sFrChannelAB)){
							// The configuration name is only a message prefix, so a missing parent
							// leaves it empty rather than aborting.
							String sFrMultiCfg = "";
							DCtxt allCCs = frCC.getParent();
							if(allCCs != null){
								DCtxt frMultiCfg = allCCs.getParent();
								if(frMultiCfg != null){
									sFrMultiCfg = frMultiCfg.getName();
								}
							}
							StatusClass.StoreError(ErrorType.eCCWrongChannel , sFrMultiCfg + "/" + frCC.getName() + ": " +
									_sFrChannelAB + " cannot be used in single channel mode");
						}
						else{
							// Check if the PChannel is the same as the PWakupChannel
							DCtxt frWakeupchannel = GetChildByName(frCC,_sFrWakeupChannel);
							if(frWakeupchannel==null) return;
							// Reached only when the controller channel is A or B; it must match
							// the wakeup channel.
							if(!frCCchannel.var.getValue().equals(frWakeupchannel.var.getValue())){
								String sFrMultiCfg = "";
								DCtxt allCCs = frCC.getParent();
								if(allCCs != null){
									DCtxt frMultiCfg = allCCs.getParent();
									if(frMultiCfg != null){
										sFrMultiCfg = frMultiCfg.getName();
									}
								}
								StatusClass.StoreError(ErrorType.eCCWrongWakeupChannel , sFrMultiCfg + "/" + frCC.getName() + ": " +
										_sFrChannelAB + " cannot be used in single channel mode");
							}
						}
						// checking channels of frame trigs
						// single channel mode is selected
						DCtxt frIfFrametriggs = GetChildByName(frIfCC,_sFrIfFrameTriggering);
						if(frIfFrametriggs==null) return;
						// Each frame triggering is checked on its own, so one controller can store
						// several errors.
						for(DCtxt frameTrigg:frIfFrametriggs.getChildren()){
							DCtxt frameTrigChannel = GetChildByName(frameTrigg,_sFrIfChannel);
							if(frameTrigChannel==null) return;
							// AB is an error; A or B that differs from the controller's channel is
							// only a warning.
							if(frameTrigChannel.var.getValue().equals(_sFrIfChannelAB)){
								StatusClass.StoreError(ErrorType.eFrameTriggWrongChannel , frIfConfig.getName() + "/" + 
										frIfCluster.getName() + "/" + frIfCC.getName() + "/" + frameTrigg.getName() + ": channel " + _sFrIfChannelAB + 
										" cannot be used, because single channel mode is selected.");
							}
							else if(frameTrigChannel.var.getValue().equals(_sFrIfChannelA)){
                                //check for channel consistency between frif and fr
								if(!frCCchannel.var.getValue().equals(_sFrChannelA)){
									StatusClass.StoreWarning(WarningType.eFrIfWrongChannel ,
											frIfConfig.getName() + "/" + frIfCluster.getName() + "/" + frIfCC.getName() + "/" + frameTrigg.getName() + ": " +
											"channel is not consistent with channel used in CC.");
								}
							}
							else if(frameTrigChannel.var.getValue().equals(_sFrIfChannelB)){								
								if(!frCCchannel.var.getValue().equals(_sFrChannelB)){
									StatusClass.StoreWarning(WarningType.eFrIfWrongChannel ,
											frIfConfig.getName() + "/" + frIfCluster.getName() + "/" + frIfCC.getName() + "/" + frameTrigg.getName() + ": " +
											"channel is not consistent with channel used in CC.");
								}
							}							
						}
					}
				}
			}
		}
	}
	
	// Checks the references of the LPdus, frame triggerings, FrCCs and PDUs in frames of the FrIf configuration
	private static void CheckFrIfReferences(CurrentContext context, DCtxt frIfConfigNode)
		throws APIInvalidOperationException{
		
		// check null for function parameters
		if(frIfConfigNode == null){
			StatusClass.StoreError( ErrorType.eBadParameter , "Invalid parameter \"frIfConfigNode\" in the 'CheckFrIfReferences()' function");
			return;
		}
		// FrIf configuration loop
		for(DCtxt frIfConfig : frIfConfigNode.getChildren()){
			// cluster nodes
			DCtxt clusterNode = GetChildByName(frIfConfig,_sFrIfCluster);
			if(clusterNode == null){
				StatusClass.StoreError( ErrorType.eNodeCreateError , "Node \"" + _sFrIfCluster + "\" cannot be created in the \"CheckFrIfReferences()\" function");
				return;
			}
			for(DCtxt frIfCluster : clusterNode.getChildren()){
				// controller nodes
				DCtxt ccNode = GetChildByName(frIfCluster,_sFrIfController);
				if(ccNode==null){
					StatusClass.StoreError( ErrorType.eNodeCreateError , "Node \"" + _sFrIfController + "\" cannot be created in the \"CheckFrIfReferences()\" function");
					return;
				}
				for(DCtxt frIfCC : ccNode.getChildren()){
					// Checking the LPdus
					DCtxt lpdusNode = GetChildByName(frIfCC,_sFrIfLPdu);
					if(lpdusNode == null){
						StatusClass.StoreError( ErrorType.eNodeCreateError , "Node \"" + _sFrIfLPdu + "\" cannot be created in the \"CheckFrIfReferences()\" function");
						return;
					}
					for(DCtxt frIfLPDu : lpdusNode.getChildren()){
						// Uses get instead of GetChildByName so the stored message names the
						// missing node and this function.
						DCtxt frameTrigRefNode = frIfLPDu.get(_sFrIfLPduFrameTriggeringRef);
						if(frameTrigRefNode == null){
							StatusClass.StoreError( ErrorType.eNodeCreateError , "Node \"" + _sFrIfLPduFrameTriggeringRef + "\" cannot be created in the \"CheckFrIfReferences()\" function");
							return;
						}
						// Only the reference's target is tested here; the frame triggering it
						// points to is not read.
						if(frameTrigRefNode.ref.getRef() == null){
							// log error
							StatusClass.StoreError( ErrorType.eFrIfLPduInvalidFrameTrigRef , "\"FrIf" + "\\" + _sFrIfConfig + "\\" + frIfConfig.getName() + "\\" +
													_sFrIfCluster + "\\" + frIfCluster.getName() + "\\" + _sFrIfController + "\\" + frIfCC.getName() + "\\" +
													_sFrIfLPdu + "\\" + frIfLPDu.getName() + "\" contains invalid reference to the frame triggering" );
							continue;
						}
					}
					
					// Checking the frame triggerings
					DCtxt frameTrigsNode = GetChildByName(frIfCC,_sFrIfFrameTriggering);
					if(frameTrigsNode == null){
						StatusClass.StoreError( ErrorType.eNodeCreateError , "Node \"" + _sFrIfFrameTriggering + "\" cannot be created in the \"CheckFrIfReferences()\" function");
						return;
					}
					for(DCtxt frIfFrameTrig : frameTrigsNode.getChildren()){
						DCtxt frameStructRefNode = frIfFrameTrig.get(_sFrIfFrameStructureRef);
						if(frameStructRefNode == null){
							StatusClass.StoreError( ErrorType.eNodeCreateError , "Node \"" + _sFrIfFrameStructureRef + "\" cannot be created in the \"CheckFrIfReferences()\" function");
							return;
						}
						if(frameStructRefNode.ref.getRef() == null){
							// log error
							StatusClass.StoreError( ErrorType.eFrIfFrameTrigWrongRefToFrameStruct , "\"FrIf" + "\\" + _sFrIfConfig+ "\\" + frIfConfig.getName() + "\\" +
									_sFrIfCluster + "\\" + frIfCluster.getName() + "\\" + _sFrIfController + "\\" + frIfCC.getName() + "\\" +
									_sFrIfFrameTriggering + "\\" + frIfFrameTrig.getName() + "\" contains invalid reference to the frame structure" );
							continue;
						}
					}
					
					// Checking the FrCC references
					DCtxt FrCCref = frIfCC.get(_sFrIfCtrlref);
					if(FrCCref == null){
						StatusClass.StoreError( ErrorType.eNodeCreateError , "Node \"" + _sFrIfCtrlref + "\" cannot be created in the \"CheckFrIfReferences()\" function");
						return;
					}
					// A null target is reported, but the loop still goes on to the next
					// controller.
					if(FrCCref.ref.getRef() == null){
						StatusClass.StoreError( ErrorType.eFrIfUnknownRefToFrCC , "\"FrIf" + "\\" + _sFrIfConfig+ "\\" + frIfConfig.getName() + "\\" +
								_sFrIfCluster + "\\" + frIfCluster.getName() + "\\" + _sFrIfController + "\\" + frIfCC.getName() + "\\" +
								_sFrIfCtrlref + "\" contains invalid reference to the Fr Controller" );
					}
				}
			}
			// frame structure refs in the FrIf config
			// this is done in one node -> this does not depend on the rest of the script!!!
			DCtxt frameStructs = frIfConfig.get(_sFrIfFrameStructure);
			if(frameStructs == null){
				StatusClass.StoreError( ErrorType.eNodeCreateError , "Node \"" + _sFrIfFrameStructure + "\" cannot be created in the \"CheckFrIfReferences()\" function");
				return;
			}
			for(DCtxt frIfFrameStruct : frameStructs.getChildren()){
				//Refs in the FrIf PDUs In Frames
				DCtxt pduInFrames = frIfFrameStruct.get(_sFrIfPdusInFrame);
				if(pduInFrames == null){
					StatusClass.StoreError( ErrorType.eNodeCreateError , "Node \"" + _sFrIfPdusInFrame + "\" cannot be created in the \"CheckFrIfReferences()\" function");
					return;
				}
				for(DCtxt frIfPduInFrame : pduInFrames.getChildren()){
					DCtxt refToPdu = frIfPduInFrame.get(_sFrIfPduRef);
					if(refToPdu == null){
						StatusClass.StoreError( ErrorType.eNodeCreateError , "Node \"" + _sFrIfPduRef + "\" cannot be created in the \"CheckFrIfReferences()\" function");
						return;
					}
					if(refToPdu.ref.getRef() == null){
						// log error
						StatusClass.StoreError( ErrorType.eInvalidFrIfPduRef , "\"FrIf" + "\\" + _sFrIfConfig+ "\\" + frIfConfig.getName() + "\\" +
								_sFrIfFrameStructure + "\\" + frIfFrameStruct.getName() + "\\" + _sFrIfPdusInFrame + "\\" + frIfPduInFrame.getName() + 
								"\" contains invalid reference to the FrIf Pdu configuration" );
					}
				}
			}
		}
	}
	
	/**
	 * Checks the Fr and FrIf configuration and stores the found errors and warnings.
	 * 
	 * @param context CurrentContext of the text in the editor to be analyzed.
	 * @param oFr the Fr module node
	 * @param oFrIf the FrIf module node
	 * @return the value created by getReturnValue
	 * @throws APIInvalidOperationException 
	 */
	public static Object CheckConfiguration(CurrentContext context, Object oFr, Object oFrIf) throws APIInvalidOperationException{
		
		boolean bResult = false;
		
		// clear status, parent node for logging messages
		StatusClass.ClearAllMessages(context);
		
		// ChecK null for function parameters
		if((oFr==null)||(oFrIf==null)){
			StatusClass.StoreError(ErrorType.eBadParameter , "Function CheckConfiguration() has some invalid arguments");
			return getReturnValue(context,bResult);
		}
		
		// Both arguments are already known to be non-null; the null test below covers a failed
		// conversion.
		DCtxt frNode = toDCtxt(oFr);
		DCtxt frIfNode = toDCtxt(oFrIf);
		// A missing FrIf module gets its own error type and message, so it is tested before the
		// combined test.
		if(frIfNode == null){
			StatusClass.StoreError( ErrorType.eFrIfMissing , "FrIf module is missing. Please add FrIf module to the project.");
			return getReturnValue(context,bResult);
		}
		if((frNode==null)||(frIfNode==null)){
			StatusClass.StoreError(ErrorType.eNodeCreateError , "Some nodes cannot be created in the CheckConfiguration() function");
			return getReturnValue(context,bResult);
		}
		
		// May be null; CheckFrIfReferences then stores a bad parameter error, which also stops the
		// later checks.
		DCtxt frIfConfigNode = GetChildByName(frIfNode,_sFrIfConfig);
		
		CheckFrIfReferences(context,frIfConfigNode);
		
		if(StatusClass.GetErrorsCount(context) == Integer.valueOf(0)){
			// there are no errors, continue in the check
			
			// check for multiple usage
			CheckMultipleConfiguration(context , frNode , frIfNode);
			
			// check single channel mode (same for all possible FrCCs)
			CheckSingleChannelMode(context, frIfConfigNode);
			
		}
		
		// The result flag is never changed, so the caller reads the outcome through the stored
		// messages that getReturnValue receives via the context.
		return getReturnValue(context,bResult);
	}
}
