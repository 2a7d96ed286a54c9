/*
 * Carries out CAD commands received as NCadOperation objects and sends each outcome back through
 * the client session as a NonblockingCommand tagged with an operation name. Most operations answer
 * at once with no result, while an external import starts a CAD reader process, polls it until it
 * exits and returns a table of part count, bounding-box diagonal, output path, messages and log
 * path, or an error. The cancelled flag and the overrider's progress are shared between the
 * polling loop, the progress logger and the CAD service's overrider. setClient must be called
 * before execute, and execute installs the overrider first and always removes it when done.
 */
package com.zentaria.client.communicationutil;

import com.zentaria.client.interfaces.ClientSession;
import com.zentaria.client.interfaces.OverridableAction;
import com.zentaria.client.interfaces.NonblockingCommand;
import com.zentaria.communication.ndata.NCadGetDynamicOps;
import com.zentaria.communication.ndata.NCadOperation;
import com.zentaria.communication.ndata.NCadRunExternalImport;
import com.zentaria.communication.ndata.NCadTerminate;
import com.zentaria.communication.ndata.NCadTestFunction;
import com.zentaria.communication.ndata.NExportFromCad;
import com.zentaria.communication.ndata.NGetActiveDocument;
import com.zentaria.communication.ndata.NGetCadGeomUnits;
import com.zentaria.communication.ndata.NGetCadParamInfo;
import com.zentaria.communication.ndata.NGetConfigurationProperties;
import com.zentaria.communication.ndata.NQueryCadFeatureType;
import com.zentaria.communication.ndata.NQueryCadFeatureVersion;
import com.zentaria.communication.ndata.NSelectDocument;
import com.zentaria.communication.ndata.NUsesCadIdsFile;
import com.zentaria.nativebasicutil.cad.CadImportLogParser;
import com.zentaria.nativebasicutil.cad.CadImporterInfo;
import com.zentaria.systemutils.SystemUtil;
import com.zentaria.util.classes.ProcessRunner;
import com.zentaria.util.exceptions.FlException;
import com.zentaria.util.methods.FlFileUtil;
import com.zentaria.util.methods.StringTableUtil;

import java.io.File;
import java.io.IOException;

public class ClientCadOperation {
  
  /**
   * The constant names are sent as the "Operation" value through toString, so renaming a constant
   * changes what the receiver sees.
   */
  private static enum OperationType {CAD_TEST_FUNCTION, EXPORT_FROM_CAD, GET_CAD_CONFIGURATION_PROPERTIES, SELECT_CAD_DOCUMENT,
		 GET_CAD_ACTIVE_DOCUMENT, GET_CAD_GEOM_UNITS, GET_CAD_PARAM_INFO, QUERY_CAD_FEATURE_TYPE, QUERY_CAD_FEATURE_VERSION,
		 USES_CAD_IDS_FILE, CAD_TERMINATE, GET_DYNAMIC_OPS, EXTERNAL_CAD_IMPORT}
  
  /**
   * Every reply goes out through this session's runAndWait, so it must be set before execute.
   */
  public ClientSession clientRunner;
  
  /**
   * May be null, in which case no overrider is created and neither progress nor cancel requests
   * are wired up.
   */
  private OverridableAction cadService = null;
  
  /**
   * Set by the overrider's runOverride and read by the import polling loop; cleared at the start
   * of each execute.
   */
  public boolean cancelled = false;
  
  /**
   * Gives the CAD service a progress level as a whole percentage and turns its override request
   * into a cancel flag on the owning operation.
   */
  private static class ProgressOverrider implements OverridableAction.Overrider {
	public int progress = 0;
	private final ClientCadOperation owner;
	
	public ProgressOverrider(ClientCadOperation owner) {
	  this.owner = owner;
	}
	
	@Override
	public void runOverride() {
	  this.owner.cancelled = true;
	}
	@Override
	public int getOverrideLevel() {
	  return this.progress;
	}
  }
  
  /**
   * Non-null exactly when cadService is non-null, which reset and setProgress rely on.
   */
  private ProgressOverrider overrider = null;
  
  public ClientCadOperation(OverridableAction cadService) {
	this.cadService = cadService;
	if (cadService != null)
	  this.overrider = new ProgressOverrider(this);
  }
  
  /**
   * Clears any cancel left from an earlier command and re-installs the overrider, because
   * clearOverrider detached it at the end of the previous run.
   */
  private void reset() {
	this.cancelled = false;
	if (this.cadService != null) {
	  this.overrider.progress = 0;
	  this.cadService.setOverrider(this.overrider);
	}
  }
  
  public void clearOverrider() {
	if (this.cadService != null)
	  this.cadService.setOverrider(null);
  }
  
  /**
   * Scales a fraction to a truncated percentage, for example 0.375 becomes 37.
   */
  public void setProgress(double progress) {
	if (this.overrider != null)
	  this.overrider.progress = (int)(100.0D * progress);
  }
  
  public void setClient(ClientSession client) {
	this.clientRunner = client;
  }
  
  /**
   * The command is tested against each subtype in turn and the first match runs; a command of none
   * of these types sends no reply at all. The finally block detaches the overrider even when an
   * operation throws.
   */
  public void execute(NCadOperation command) {
    reset();
    try {
      if (!(command instanceof NExportFromCad)){
    	if (!(command instanceof NQueryCadFeatureVersion)){
    	  if (!(command instanceof NQueryCadFeatureType)){
    		if (!(command instanceof NGetConfigurationProperties)){
    		  if (!(command instanceof NSelectDocument)){
    			if (!(command instanceof NGetActiveDocument)){
    			  if (!(command instanceof NGetCadParamInfo)){
    				if (!(command instanceof NGetCadGeomUnits)){
    				  if (!(command instanceof NCadTestFunction)){
    					if (!(command instanceof NUsesCadIdsFile)){
    					  if (!(command instanceof NCadTerminate)){
    						if (!(command instanceof NCadGetDynamicOps)){
    						  if ((command instanceof NCadRunExternalImport)){
    							NCadRunExternalImport typedCommand = (NCadRunExternalImport)command;
    							runExternalImport(typedCommand.clientPath, typedCommand.cadType, typedCommand.modelPath, typedCommand.modelSearchDir, typedCommand.outputFileExtension, typedCommand.cadProp);
    						  }
    						} else {
    						  getDynamicOps(((NCadGetDynamicOps)command).usedOperationIDs);   
    						}
    					  } else {
    						terminateCad(((NCadTerminate)command).linkName);
    					  }
    					} else {
    					  usesCadIdsFile(((NUsesCadIdsFile)command).linkName);
    					}
    				  } else {
    					NCadTestFunction typedCommand = (NCadTestFunction)command;
    					testCadFunction(typedCommand.linkName, typedCommand.testFunc, typedCommand.path);
    				  }
    				} else {
    				  getCadGeomUnits(((NGetCadGeomUnits)command).linkName);
    				}
    			  } else {
    				NGetCadParamInfo typedCommand = (NGetCadParamInfo)command;
    				getCadParamInfo(typedCommand.linkName, typedCommand.inNames);
    			  }
    			} else {
    			  getActiveDocument(((NGetActiveDocument)command).linkName);
    			}
    		  } else {
    			NSelectDocument typedCommand = (NSelectDocument)command;
    			selectDocument(typedCommand.linkName, typedCommand.doc);
    		  }
    		} else {
    		  getConfigurationProperties(((NGetConfigurationProperties)command).linkName);
    		}
    	  } else {
    		NQueryCadFeatureType typedCommand = (NQueryCadFeatureType)command;
    		queryCadFeatureType(typedCommand.linkName, typedCommand.cadFeature);
    	  }
    	} else {
    	  NQueryCadFeatureVersion typedCommand = (NQueryCadFeatureVersion)command;
    	  queryCadFeatureVersion(typedCommand.linkName, typedCommand.cadFeature);
    	}
      } else {
        NExportFromCad typedCommand = (NExportFromCad)command;
        exportFromCad(typedCommand.linkName, typedCommand.cadIdsFilePath, typedCommand.needAllBodies, typedCommand.assocFlags, typedCommand.sendMatProps, typedCommand.paramNames, typedCommand.paramValues);
      } 
    } finally {
      clearOverrider();
    } 
  }
  
  private void exportFromCad(String linkName, String cadIdsFilePath, boolean needAllBodies, int assocFlags, int sendMatProps, String[] paramNames, String[] paramValues) {
    // Like the other simple operations, the reply carries only the operation name and HasResult
    // set to false before runAndWait.
    NonblockingCommand nc = new NonblockingCommand();
    nc.addParameter("Operation", OperationType.EXPORT_FROM_CAD.toString());
    nc.addParameter("HasResult", false);
    this.clientRunner.runAndWait(nc);
  }

  private void queryCadFeatureVersion(String linkName, String cadFeature) {
    NonblockingCommand nc = new NonblockingCommand();
    nc.addParameter("Operation", OperationType.QUERY_CAD_FEATURE_VERSION.toString());
    nc.addParameter("HasResult", false);
    this.clientRunner.runAndWait(nc);
  }
  
  private void queryCadFeatureType(String linkName, String cadFeature) {
    NonblockingCommand nc = new NonblockingCommand();
    nc.addParameter("Operation", OperationType.QUERY_CAD_FEATURE_TYPE.toString());
    nc.addParameter("HasResult", false);
    this.clientRunner.runAndWait(nc);
  }
  
  private void getConfigurationProperties(String linkName) {
    NonblockingCommand nc = new NonblockingCommand();
    nc.addParameter("Operation", OperationType.GET_CAD_CONFIGURATION_PROPERTIES.toString());
    nc.addParameter("HasResult", false);
    this.clientRunner.runAndWait(nc);
  }
  
  private void selectDocument(String linkName, String[] doc) {
    NonblockingCommand nc = new NonblockingCommand();
    nc.addParameter("Operation", OperationType.SELECT_CAD_DOCUMENT.toString());
    nc.addParameter("HasResult", false);
    this.clientRunner.runAndWait(nc);
  }
  
  private void getActiveDocument(String linkName) {
    NonblockingCommand nc = new NonblockingCommand();
    nc.addParameter("Operation", OperationType.GET_CAD_ACTIVE_DOCUMENT.toString());
    nc.addParameter("HasResult", false);
    this.clientRunner.runAndWait(nc);
  }
  
  private void getCadParamInfo(String linkName, String[] inNames) {
    NonblockingCommand nc = new NonblockingCommand();
    nc.addParameter("Operation", OperationType.GET_CAD_PARAM_INFO.toString());
    nc.addParameter("HasResult", false);
    this.clientRunner.runAndWait(nc);
  }
  
  private void getCadGeomUnits(String linkName) {
    NonblockingCommand nc = new NonblockingCommand();
    nc.addParameter("Operation", OperationType.GET_CAD_GEOM_UNITS.toString());
    nc.addParameter("HasResult", false);
    this.clientRunner.runAndWait(nc);
  }
  
  private void testCadFunction(String linkName, int testFunc, String path) {
    NonblockingCommand nc = new NonblockingCommand();
    nc.addParameter("Operation", OperationType.CAD_TEST_FUNCTION.toString());
    nc.addParameter("HasResult", false);
    this.clientRunner.runAndWait(nc);
  }
  
  private void usesCadIdsFile(String linkName) {
    NonblockingCommand nc = new NonblockingCommand();
    nc.addParameter("Operation", OperationType.USES_CAD_IDS_FILE.toString());
    nc.addParameter("HasResult", false);
    this.clientRunner.runAndWait(nc);
  }
  
  private void terminateCad(String linkName) {
    NonblockingCommand nc = new NonblockingCommand();
    nc.addParameter("Operation", OperationType.CAD_TERMINATE.toString());
    nc.addParameter("HasResult", false);
    this.clientRunner.runAndWait(nc);
  }
  
  private void getDynamicOps(String[] usedOperationIDs) {
    NonblockingCommand nc = new NonblockingCommand();
    nc.addParameter("Operation", OperationType.GET_DYNAMIC_OPS.toString());
    nc.addParameter("HasResult", false);
    this.clientRunner.runAndWait(nc);
  }
  
  /**
   * The reply is sent at the end in both outcomes: on success with HasResult and the result table,
   * on failure with the error from reportError.
   */
  private void runExternalImport(String clientPath, String cadType, String modelPath, String modelSearchDir, String outputFileExtension, String[] cadProp) {
    String[][] result = null;
    NonblockingCommand nc = new NonblockingCommand();
    nc.addParameter("Operation", OperationType.EXTERNAL_CAD_IMPORT.toString());

	String logFilePath = null;
    try {
      // If this call throws, logFilePath stays null and no log file pair is added to the error.
      logFilePath = SystemUtil.getTempFilePath("tmp", ".log");
      result = importCadFile(clientPath, cadType, modelPath, modelSearchDir, outputFileExtension, cadProp, new File(logFilePath));
      nc.addParameter("HasResult", result != null);
      if (result != null)
        nc.addParameter("Result", result);
    } catch (Exception e) {
      // Attaching the log path lets the error report point at the importer's log.
      if (e instanceof FlException) {
        FlException fe = (FlException)e;
        if (logFilePath != null)
          fe.addParameterPair("TranslationLogFile", logFilePath);
      } 
      reportError(nc, e);
    } 
    this.clientRunner.runAndWait(nc);
  }
  
  /**
   * For an FlException, only the entry at index 0 of its parameter pairs is encoded with
   * StringTableUtil.
   */
  private void reportError(NonblockingCommand nc, Exception e) {
    nc.addParameter("Error", e.getMessage());
    if (e instanceof FlException)
      nc.addParameter("ErrorParamPairs", StringTableUtil.encode(((FlException)e).getParameterPairs().get(0)));
  }
  
  private String[][] importCadFile(String clientPath, String cadType, String modelPath, String modelSearchDir, String outputFileExtension, String[] cadProp, File logFile) {
		// cadType must be the exact name of a CadReaders constant; otherwise valueOf throws and
		// runExternalImport reports that as an error.
		CadImporterInfo importer = new CadImporterInfo(CadImporterInfo.CadReaders.valueOf(cadType));
		importer.init();
		boolean isOkFile = (new File(clientPath)).exists();
		if (!isOkFile) {
			// When the given path does not exist, a fallback lookup using the model path and
			// search directory is tried before giving up.
			File disambResult = SystemUtil.resolveExternalFile(clientPath, modelPath, modelSearchDir, true);
			if (disambResult != null && disambResult.exists()) {
				clientPath = disambResult.getAbsolutePath();
				isOkFile = true;
			} 
		} 
		if (!isOkFile) {
			FlException e = new FlException("File_not_found");
			e.addParameterPair("Filename", clientPath);
			throw e;
		} 
		File outFile;
		try {
			// The output goes to a temp file with the requested extension, removed when the JVM
			// exits.
			outFile = new File(SystemUtil.getTempFilePath("tmp", outputFileExtension));
			outFile.deleteOnExit();
		} catch (IOException e) {
			throw new FlException("Error_writing_intermediate_file");
		} 
		int iResult = -1;
		int parts = 1;
		double bboxDiagonal = 1.0D;
		// Named after the log file with a suffix, and deleted in the finally block whether the
		// import succeeds or not.
		File intermediateCadIdsFile = new File(logFile.getAbsolutePath() + "_acisToPS");
		intermediateCadIdsFile.deleteOnExit();
		String[] errorMessages;
		try {
			File workingFolder = new File(SystemUtil.getTempDir());
			// Builds one command line with a single input, a single output and the log path, run
			// in the temp directory.
			ProcessBuilder builder = importer.createProcessBuilder(importer
					.buildCommand(cadProp, new String[] { clientPath }, 
						new String[] { outFile.getAbsolutePath() }, 
						logFile.getAbsolutePath(), 
						null), workingFolder);
			ImportProcessLogger logger = new ImportProcessLogger();
			Process process = builder.start();
			ProcessRunner cadRunner = new ProcessRunner(process, logger);
			// Poll until the process exits; a cancel request kills it
			while (true) {
				try {
					// exitValue throws IllegalThreadStateException while the process still runs;
					// that branch waits 100 ms and loops unless a cancel was requested, in which
					// case it kills the process and falls through.
					process.exitValue();
				} catch (IllegalThreadStateException ignore) {
					Thread.sleep(100L);
					if (!cancelled) {
						continue;
					}
					cadRunner.kill();
				}
				// Detaching the overrider before the cancel check means no further cancel request
				// can reach this operation.
				clearOverrider();
				if (cancelled)
					throw new FlException("<CANCEL>"); 
				iResult = cadRunner.getExitCode();
				errorMessages = logger.collectMessages(
						new String[] { clientPath }, null, null, 
						logFile, !importer.isStandalone());
				// For a non-zero exit the log decides the error: "File version is not supported"
				// maps to its own key, another non-null result other than "Success" becomes
				// Failed_to_import_file with the detail, and a missing or "Success" result gives
				// Internal_error_CAD_import.
				if (iResult != 0) {
					String resultMessage = readTranslationResult(logFile);
					if ("File version is not supported".equals(resultMessage))
						throw new FlException("File_version_is_not_supported"); 
					if (resultMessage != null && !"Success".equals(resultMessage)) {
						FlException e = new FlException("Failed_to_import_file");
						e.addParameterPair("Detail", resultMessage);
						throw e;
					} 
					throw new FlException("Internal_error_CAD_import");
				} 
				parts = logger.getPartCount();
				bboxDiagonal = logger.getBoundingBoxDiagonal();
				break;
			}
		} catch (FlException e) {
			throw e;
		} catch (Exception e) {
			throw new FlException(e);
		} finally {
			intermediateCadIdsFile.delete();
		} 
		// Rows are indexed 0 part count, 1 diagonal, 2 output path, 3 messages, 4 log path; for
		// example 3 parts give "3" in row 0.
		return new String[][] {
        {Integer.toString(parts) },
        { Double.toString(bboxDiagonal) }, 
        { outFile.getAbsolutePath() }, errorMessages, 
        { logFile.getAbsolutePath()
        } };
	}

  /**
   * Scans every line, so the last matching "Translation Result" line wins; "Translation Result :
   * Success" yields "Success". A read failure or no match returns null.
   */
  private static String readTranslationResult(File logFile) {
	String result = null;
	try {
		for (String line : FlFileUtil.readLines(logFile)) {
			if (line.startsWith("Translation Result")) {
				String regex = "^Translation Result\\W*:\\W*(.*)";
				if (line.matches(regex))
					result = line.replaceFirst(regex, "$1");
			} 
		} 
	} catch (IOException ignore) {}
	return result;
}

  /**
   * An inner class so each parsed output line can feed progress to the owning operation; the
   * parser's value is halved first, so 1.0 gives a level of 50. Throwables are swallowed so a
   * progress failure never interrupts output handling.
   */
  private class ImportProcessLogger extends CadImportLogParser implements ProcessRunner.OutputListener {
	  @Override
	  public void out(String line) {
		  super.out(line);
		  try {
			  ClientCadOperation.this.setProgress(0.5D * this.progress);
		  } catch (Throwable ignore) {}
	  }
  }
}
