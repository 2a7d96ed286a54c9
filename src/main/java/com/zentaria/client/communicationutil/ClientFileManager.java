/*
 * Carries out file-system, archive, spreadsheet, library and desktop requests on the local machine
 * and answers each one through a session channel. A single entry point checks the transfer's type,
 * unpacks its fields and calls one private handler while holding a lock, so handlers on one
 * instance never run at the same time. Every handler builds AttachmentCommand replies from
 * string-keyed parameters, with "Operation" naming the request and "Done" marking the last
 * message. Large payloads move in chunks of a fixed block size in both directions, and two
 * checksum maps record what was last sent so unchanged files can be skipped. The channel must be
 * set before any request is handled.
 */
package com.zentaria.client.communicationutil;

import com.zentaria.client.interfaces.AttachmentCommand;
import com.zentaria.client.interfaces.ClientSession;
import com.zentaria.client.util.ClientFileUtil;
import com.zentaria.communication.ndata.NAppendFile;
import com.zentaria.communication.ndata.NCheckCanWriteFile;
import com.zentaria.communication.ndata.NCheckExistingFile;
import com.zentaria.communication.ndata.NCheckIsRemoteClientPath;
import com.zentaria.communication.ndata.NCheckIsValidClientPath;
import com.zentaria.communication.ndata.NClearLibraryData;
import com.zentaria.communication.ndata.NCopyFile;
import com.zentaria.communication.ndata.NCreateDirectory;
import com.zentaria.communication.ndata.NCreateEquationImageFile;
import com.zentaria.communication.ndata.NCreateTempFile;
import com.zentaria.communication.ndata.NDownloadStringFromUrl;
import com.zentaria.communication.ndata.NExtractArchiveEntry;
import com.zentaria.communication.ndata.NFileLock;
import com.zentaria.communication.ndata.NFileTransfer;
import com.zentaria.communication.ndata.NGetArchiveEntry;
import com.zentaria.communication.ndata.NGetClientDefaultLocalDatabasesDirectory;
import com.zentaria.communication.ndata.NGetClientSettingsDirectory;
import com.zentaria.communication.ndata.NGetClientUserHomeDirectory;
import com.zentaria.communication.ndata.NGetExistingFile;
import com.zentaria.communication.ndata.NGetFileInfo;
import com.zentaria.communication.ndata.NGetFileInternetUrl;
import com.zentaria.communication.ndata.NGetModelIndex;
import com.zentaria.communication.ndata.NGetModelLibraryInfo;
import com.zentaria.communication.ndata.NGetTempDir;
import com.zentaria.communication.ndata.NGetUriInfo;
import com.zentaria.communication.ndata.NHasChildOfType;
import com.zentaria.communication.ndata.NHasExcel;
import com.zentaria.communication.ndata.NHasModelLibraryChildren;
import com.zentaria.communication.ndata.NInterruptTransfer;
import com.zentaria.communication.ndata.NListChildren;
import com.zentaria.communication.ndata.NListSubdirectories;
import com.zentaria.communication.ndata.NMultiFileDataBlock;
import com.zentaria.communication.ndata.NOpenDocument;
import com.zentaria.communication.ndata.NOpenNewMphSession;
import com.zentaria.communication.ndata.NPlaySound;
import com.zentaria.communication.ndata.NReadExcelFile;
import com.zentaria.communication.ndata.NRemoveDirectory;
import com.zentaria.communication.ndata.NRemoveFile;
import com.zentaria.communication.ndata.NRemoveTempDir;
import com.zentaria.communication.ndata.NResolveExternalFile;
import com.zentaria.communication.ndata.NRetagTempDir;
import com.zentaria.communication.ndata.NSaveFiles;
import com.zentaria.communication.ndata.NSetLastModifiedTime;
import com.zentaria.communication.ndata.NShowInSystemExplorer;
import com.zentaria.communication.ndata.NWriteExcelFile;
import com.zentaria.nativebasicutil.excel.ExcelUtil;
import com.zentaria.nativebasicutil.filesystem.RemotePathUtil;
import com.zentaria.systemutils.SystemUtil;
import com.zentaria.util.classes.ClientServices;
import com.zentaria.util.classes.EquationImage;
import com.zentaria.util.exceptions.FlException;
import com.zentaria.util.file.FileLockUtil;
import com.zentaria.util.library.LibraryUtil;
import com.zentaria.util.methods.ArchiveUtil;
import com.zentaria.util.methods.ArrayUtil;
import com.zentaria.util.methods.ChecksumUtil;
import com.zentaria.util.methods.FlFileUtil;
import com.zentaria.util.methods.FlStringUtil;
import com.zentaria.util.methods.MphSessionUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.FileTime;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Holds the reply channel, an optional equation renderer and the two checksum caches. Only
 * handlers reached through handleTransfer read or write the checksum maps, and handleTransfer runs
 * them one at a time under lock. listChildren is public as well and can be called directly,
 * outside that lock.
 */
public class ClientFileManager {
   /**
    * Destination for every reply. Handlers use run for one-shot replies. They use runAndWait when
    * they need the answer's fileTransfer field, which carries data blocks or an interrupt signal,
    * or when each chunk must be answered before the next one is sent.
    */
   private ClientSession clientChannel;
   /**
    * Private monitor for handleTransfer. Outside code cannot lock this object, so code that
    * synchronizes on the manager itself never holds up requests.
    */
   private final Object lock = new Object();
   /**
    * Optional. When it is unset, equation image requests answer with an error and no image is
    * rendered.
    */
   private ImportResultFactory equationImageRenderer;
   /**
    * Chunk size in bytes for files read and sent to the peer. It is also the BlockSize the peer is
    * asked to use when it sends data here. For example, a 2,500,000-byte file travels as chunks of
    * 1,000,000, 1,000,000 and 500,000 bytes.
    */
   private static final int blockSize = 1000000;
   /**
    * Maps a resolved client path to the checksum recorded after getExistingFile last streamed that
    * file in full. A matching entry lets a later request skip the upload.
    */
   private final Map<String, Long> fileChecksums = new HashMap<>();
   /**
    * Serves readExcelFile in the same way. The key is the resolved workbook path, and the value is
    * the workbook's checksum, not the checksum of the exported data.
    */
   private final Map<String, Long> excelFileChecksums = new HashMap<>();

   /**
    * Must be called before handleTransfer, because every handler dereferences the channel to
    * reply.
    */
   public void setClientChannel(ClientSession clientChannel) {
      this.clientChannel = clientChannel;
   }

   /**
    * May be left unset or set to null, in which case createEquationImageFile reports an error.
    */
   public void setEquationImageRenderer(ImportResultFactory renderer) {
      this.equationImageRenderer = renderer;
   }

   /**
    * Dispatches by instanceof, so the first matching branch wins; branch order only matters if one
    * transfer class extends another. A transfer of any type not listed here is ignored and gets no
    * reply. The whole handler runs under lock, so a long file transfer holds off every other
    * request until it ends.
    */
   public void handleTransfer(NFileTransfer transfer) {
      synchronized(this.lock) {
         if (transfer instanceof NCheckExistingFile) {
            NCheckExistingFile file = (NCheckExistingFile)transfer;
            this.checkExistingFile(file.clientPath, file.modelDir, file.searchPath);
         } else if (transfer instanceof NCheckIsRemoteClientPath) {
            this.checkIsRemoteClientPath(((NCheckIsRemoteClientPath)transfer).clientPath);
         } else if (transfer instanceof NCheckIsValidClientPath) {
            this.checkIsValidClientPath(((NCheckIsValidClientPath)transfer).clientPath);
         } else if (transfer instanceof NGetExistingFile) {
            NGetExistingFile file = (NGetExistingFile)transfer;
            this.getExistingFile(file.clientPath, file.serverPath, file.size, file.modelDir, file.searchPath, file.search, file.local);
         } else if (transfer instanceof NCheckCanWriteFile) {
            this.checkCanWrite(((NCheckCanWriteFile)transfer).clientPath);
         } else if (transfer instanceof NResolveExternalFile) {
            NResolveExternalFile file = (NResolveExternalFile)transfer;
            this.resolveExternalFile(file.clientPath, file.modelDir, file.searchPath, file.warnOnFailure);
         } else if (transfer instanceof NCreateDirectory) {
            this.createDirectory(((NCreateDirectory)transfer).clientPath);
         } else if (transfer instanceof NSaveFiles) {
            NSaveFiles files = (NSaveFiles)transfer;
            this.saveFiles(files.clientPaths, files.serverPaths, files.append);
         } else if (transfer instanceof NAppendFile) {
            NAppendFile file = (NAppendFile)transfer;
            this.appendFile(file.clientPath, file.newLines, file.append, file.encoding);
         } else if (transfer instanceof NGetFileInfo) {
            NGetFileInfo info = (NGetFileInfo)transfer;
            this.getFileInfo(info.clientPath, info.childPath);
         } else if (transfer instanceof NGetUriInfo) {
            this.getUriInfo(((NGetUriInfo)transfer).clientUri);
         } else if (transfer instanceof NGetFileInternetUrl) {
            this.getFileInternetUrl(((NGetFileInternetUrl)transfer).clientPath);
         } else if (transfer instanceof NExtractArchiveEntry) {
            NExtractArchiveEntry entry = (NExtractArchiveEntry)transfer;
            this.extractArchiveEntry(entry.clientPath, entry.entryPath, entry.clientOutDir, entry.forceReplace);
         } else if (transfer instanceof NGetArchiveEntry) {
            NGetArchiveEntry entry = (NGetArchiveEntry)transfer;
            this.getArchiveEntry(entry.clientPath, entry.entryPath, entry.serverPath);
         } else if (transfer instanceof NGetModelLibraryInfo) {
            NGetModelLibraryInfo info = (NGetModelLibraryInfo)transfer;
            this.getModelLibraryInfo(info.clientPath, info.libraryName, info.dirtyFiles);
         } else if (transfer instanceof NHasModelLibraryChildren) {
            NHasModelLibraryChildren children = (NHasModelLibraryChildren)transfer;
            this.hasModelLibraryChildren(children.clientPath, children.libraryName);
         } else if (transfer instanceof NHasChildOfType) {
            NHasChildOfType type = (NHasChildOfType)transfer;
            this.hasChildOfType(type.clientPath, type.extensions);
         } else if (transfer instanceof NHasExcel) {
            this.hasExcel();
         } else if (transfer instanceof NGetModelIndex) {
            NGetModelIndex index = (NGetModelIndex)transfer;
            this.getModelIndex(index.clientPath, index.reindex);
         } else if (transfer instanceof NClearLibraryData) {
            this.clearModelFilters(((NClearLibraryData)transfer).libraryName);
         } else if (transfer instanceof NGetClientUserHomeDirectory) {
            this.getClientUserHome();
         } else if (transfer instanceof NGetClientSettingsDirectory) {
            this.getClientSettingsDir();
         } else if (transfer instanceof NGetClientDefaultLocalDatabasesDirectory) {
            this.getClientDatabasesDir();
         } else if (transfer instanceof NListChildren) {
            NListChildren children = (NListChildren)transfer;
            this.listChildren(children.clientPath, children.listDirs, children.listFiles, children.fileNames, children.extensions);
         } else if (transfer instanceof NListSubdirectories) {
            NListSubdirectories subdirectories = (NListSubdirectories)transfer;
            this.listSubdirectories(subdirectories.clientPath, subdirectories.levels, subdirectories.absolute, subdirectories.libraryName, subdirectories.extensions);
         } else if (transfer instanceof NWriteExcelFile) {
            NWriteExcelFile file = (NWriteExcelFile)transfer;
            this.writeExcelFile(file.clientPath, file.serverPath, file.sheet, file.range, file.overwrite);
         } else if (transfer instanceof NReadExcelFile) {
            NReadExcelFile file = (NReadExcelFile)transfer;
            this.readExcelFile(file.clientPath, file.serverPath, file.serverFileExists, file.sheet, file.range);
         } else if (transfer instanceof NOpenNewMphSession) {
            this.openMphSession(((NOpenNewMphSession)transfer).clientPath);
         } else if (transfer instanceof NCreateEquationImageFile) {
            NCreateEquationImageFile file = (NCreateEquationImageFile)transfer;
            this.createEquationImageFile(file.filePath, file.equation, file.dpi, file.argb);
         } else if (transfer instanceof NFileLock) {
            NFileLock fileLock = (NFileLock)transfer;
            this.handleFileLock(fileLock.getOperationType(), fileLock.clientPath);
         } else if (transfer instanceof NCreateTempFile) {
            NCreateTempFile file = (NCreateTempFile)transfer;
            this.createTempFile(file.modelTag, file.ext, file.named);
         } else if (transfer instanceof NGetTempDir) {
            this.getTempDir(((NGetTempDir)transfer).random);
         } else if (transfer instanceof NRemoveTempDir) {
            this.removeTempDir(((NRemoveTempDir)transfer).modelTag);
         } else if (transfer instanceof NRetagTempDir) {
            NRetagTempDir dir = (NRetagTempDir)transfer;
            this.retagTempDir(dir.oldTag, dir.newTag);
         } else if (transfer instanceof NRemoveDirectory) {
            this.removeDirectory(((NRemoveDirectory)transfer).clientPath);
         } else if (transfer instanceof NRemoveFile) {
            this.removeFile(((NRemoveFile)transfer).clientPath);
         } else if (transfer instanceof NCopyFile) {
            NCopyFile file = (NCopyFile)transfer;
            this.copyFile(file.fromPath, file.toPath);
         } else if (transfer instanceof NOpenDocument) {
            this.openDocument(((NOpenDocument)transfer).clientPath);
         } else if (transfer instanceof NPlaySound) {
            this.playSound(((NPlaySound)transfer).clientPath);
         } else if (transfer instanceof NDownloadStringFromUrl) {
            NDownloadStringFromUrl url = (NDownloadStringFromUrl)transfer;
            this.downloadStringFromUrl(url.url, url.connectionTimeOut);
         } else if (transfer instanceof NShowInSystemExplorer) {
            this.openInFileBrowser(((NShowInSystemExplorer)transfer).clientPath);
         } else if (transfer instanceof NSetLastModifiedTime) {
            NSetLastModifiedTime time = (NSetLastModifiedTime)transfer;
            this.setLastModifiedTimes(time.clientPaths, time.lastModifiedTimes);
         }

      }
   }

   /**
    * Both outcomes send one reply with Done true. On failure the Throwable's message travels as
    * Error, and the session open is not retried.
    */
   private void openMphSession(String clientPath) {
      try {
         MphSessionUtil.openNewSession(clientPath);
         AttachmentCommand command = new AttachmentCommand();
         command.addParameter("Operation", ClientFileManager.OperationType.OPEN_MPH_SESSION.toString());
         command.addParameter("Done", true);
         this.clientChannel.run(command);
      } catch (Throwable e) {
         AttachmentCommand command = new AttachmentCommand();
         command.addParameter("Operation", ClientFileManager.OperationType.OPEN_MPH_SESSION.toString());
         command.addParameter("Error", e.getMessage());
         command.addParameter("Done", true);
         this.clientChannel.run(command);
      }

   }

   /**
    * Resolves the path against the model directory and search path with warnings enabled.
    * FileExists is true only for a resolved, existing, non-directory file, so a directory and an
    * unresolvable path both answer false.
    */
   private void checkExistingFile(String clientPath, String modelDir, String searchPath) {
      AttachmentCommand command = new AttachmentCommand();
      command.addParameter("Operation", ClientFileManager.OperationType.CHECK_EXISTING_FILE.toString());
      File file = SystemUtil.resolveExternalFile(clientPath, modelDir, searchPath, true);
      command.addParameter("FileExists", file != null && file.exists() && !file.isDirectory());
      command.addParameter("Done", true);
      this.clientChannel.run(command);
   }

   private void checkIsRemoteClientPath(String clientPath) {
      AttachmentCommand command = new AttachmentCommand();
      command.addParameter("Operation", ClientFileManager.OperationType.CHECK_IS_REMOTE_CLIENT_PATH.toString());
      // Thin and lib-less clients always answer false here; see isRemoteClientPath.
      command.addParameter("IsRemoteClientPath", isRemoteClientPath(clientPath));
      command.addParameter("Done", true);
      this.clientChannel.run(command);
   }

   private void checkIsValidClientPath(String clientPath) {
      AttachmentCommand command = new AttachmentCommand();
      command.addParameter("Operation", ClientFileManager.OperationType.CHECK_IS_VALID_CLIENT_PATH.toString());
      command.addParameter("IsValidClientPath", ClientServices.getInstance().isValidClientPath(clientPath));
      command.addParameter("Done", true);
      this.clientChannel.run(command);
   }

   private void checkCanWrite(String clientPath) {
      AttachmentCommand command = new AttachmentCommand();
      command.addParameter("Operation", ClientFileManager.OperationType.CHECK_CAN_WRITE.toString());
      command.addParameter("FileCanWrite", FlFileUtil.canWrite(clientPath));
      command.addParameter("Done", true);
      this.clientChannel.run(command);
   }

   /**
    * warnOnFailure is passed through unchanged. When resolution fails, FullPath is sent as null
    * and no Error parameter is added.
    */
   private void resolveExternalFile(String clientPath, String modelDir, String searchPath, boolean warnOnFailure) {
      AttachmentCommand command = new AttachmentCommand();
      command.addParameter("Operation", ClientFileManager.OperationType.RESOLVE_EXTERNAL_FILE.toString());
      String fullPath = null;
      File file = SystemUtil.resolveExternalFile(clientPath, modelDir, searchPath, warnOnFailure);
      if (file != null) {
         fullPath = file.getAbsolutePath();
      }

      command.addParameter("FullPath", fullPath);
      command.addParameter("Done", true);
      this.clientChannel.run(command);
   }

   /**
    * Depending on search, local and the checksum cache, this either streams the file to the peer,
    * tells the peer its copy is current, or just reports where the file is. When search is false
    * or the search finds nothing, clientPath is used as given. size is the length of the copy the
    * peer already holds; together with the cached checksum it decides whether that copy is still
    * current.
    */
   private void getExistingFile(String clientPath, String serverPath, long size, String modelDir, String searchPath, boolean search, boolean local) {
      boolean exists = false;

      try {
         File file = null;
         if (search) {
            file = SystemUtil.resolveExternalFile(clientPath, modelDir, searchPath, true);
         }

         if (file == null) {
            file = new File(clientPath);
         }

         exists = file.exists();
         // Canonicalizing gives one cache key to different spellings of the same file. If the
         // canonical form does not exist but the original does, the absolute path is used instead
         // so the file can still be read.
         String resolvedPath = FlFileUtil.getCanonicalPath(file);
         File resolvedFile = new File(resolvedPath);
         if (exists && !resolvedFile.exists()) {
            resolvedPath = file.getAbsolutePath();
            resolvedFile = new File(resolvedPath);
         }

         Long checksum = null;
         // The conjunction short-circuits, so the checksum is computed only when the file exists,
         // its length equals size and a cache entry exists. With size 4096 and a 4100-byte file,
         // no checksum is read and the file is sent again. A computed checksum is kept in checksum
         // so it is not computed twice when the cache is refreshed after streaming.
         boolean useExisting = exists && resolvedFile.length() == size && this.fileChecksums.containsKey(resolvedPath) && (checksum = ChecksumUtil.getChecksum(resolvedFile.getAbsolutePath())).equals(this.fileChecksums.get(resolvedPath));
         // With local true and no current copy, nothing is streamed. Control falls through to the
         // report below, which tells the peer where the file is.
         if (!local && !useExisting) {
            // Dropping the entry before streaming means a transfer that is interrupted or fails
            // leaves no stale checksum, so the next request sends the file again.
            this.fileChecksums.remove(resolvedPath);
            long length = resolvedFile.length();

            try (DataInputStream stream = new DataInputStream(new FileInputStream(resolvedFile))) {
               while (true) {
                  byte[] buffer = new byte[blockSize];
                  // read returns -1 at end of stream, and clamping it to 0 makes both the end of
                  // the file and an empty file stop the loop. Every chunk actually sent therefore
                  // carries Done false, and the empty final message below carries Done true.
                  int read = Math.max(stream.read(buffer), 0);
                  boolean done = read == 0;
                  if (done) {
                     break;
                  }

                  byte[] data = ArrayUtil.copyOfRange(buffer, 0, read);
                  AttachmentCommand command = new AttachmentCommand();
                  command.addParameter("Operation", ClientFileManager.OperationType.GET_EXISTING_FILE.toString());
                  command.addParameter("ServerPath", serverPath);
                  // Fraction is the block size divided by the whole file length, the same value
                  // for every chunk. For a 4,000,000-byte file, each chunk reports 0.25.
                  command.addParameter("Fraction", Double.toString((double)blockSize / length));
                  command.addAttachment("Data");
                  command.setAttachment(data);
                  command.addParameter("Done", done);
                  // runAndWait makes each chunk wait for the peer's answer before the next read.
                  // An NInterruptTransfer answer ends the method with the cache entry still
                  // removed and without the closing empty message.
                  if (this.clientChannel.runAndWait(command).fileTransfer instanceof NInterruptTransfer) {
                     // The receiver cancelled the transfer
                     return;
                  }
               }
            }

            // The checksum is recorded only after the last data chunk has gone out, so the cache
            // reflects a completed transfer.
            this.fileChecksums.put(resolvedPath, checksum != null ? checksum : ChecksumUtil.getChecksum(resolvedFile.getAbsolutePath()));
            AttachmentCommand command = new AttachmentCommand();
            command.addParameter("Operation", ClientFileManager.OperationType.GET_EXISTING_FILE.toString());
            command.addParameter("ServerPath", serverPath);
            command.addAttachment("Data");
            // An empty attachment with Done true ends the stream. The peer's answer is awaited but
            // not inspected.
            command.setAttachment(new byte[0]);
            command.addParameter("Done", true);
            this.clientChannel.runAndWait(command);
            return;
         }

         // Reached when local is true or the peer's copy matched. UseExisting is added only when
         // it matched, so its absence tells the peer no current copy is known.
         AttachmentCommand command = new AttachmentCommand();
         command.addParameter("Operation", ClientFileManager.OperationType.GET_EXISTING_FILE.toString());
         command.addParameter("FileExists", exists);
         command.addParameter("ClientPath", clientPath);
         command.addParameter("ResolvedPath", resolvedFile.getAbsolutePath());
         if (useExisting) {
            command.addParameter("UseExisting", true);
         }

         command.addParameter("Done", true);
         this.clientChannel.run(command);
      } catch (Throwable e) {
         AttachmentCommand command = new AttachmentCommand();
         command.addParameter("Operation", ClientFileManager.OperationType.GET_EXISTING_FILE.toString());
         command.addParameter("Error", e.getMessage());
         command.addParameter("FileExists", exists);
         command.addParameter("ClientPath", clientPath);
         command.addParameter("Done", true);
         this.clientChannel.run(command);
      }

   }

   /**
    * Sends the result of FlFileUtil.createDirectory as Exists. If that call throws, Exists stays
    * false and Error is added; either way one reply goes out.
    */
   private void createDirectory(String clientPath) {
      AttachmentCommand command = new AttachmentCommand();
      command.addParameter("Operation", ClientFileManager.OperationType.CREATE_DIRECTORY.toString());
      boolean exists = false;

      try {
         exists = FlFileUtil.createDirectory(clientPath);
      } catch (Exception e) {
         command.addParameter("Error", e.getMessage());
      }

      command.addParameter("ClientPath", clientPath);
      command.addParameter("Exists", exists);
      command.addParameter("Done", true);
      this.clientChannel.run(command);
   }

   /**
    * Receives files from the peer in blocks and writes them to clientPaths, which pair by position
    * with serverPaths. Each round asks for the server paths not yet completed. The answer's
    * lengths hold one entry per file in the block, and data holds their bytes back to back. A file
    * that does not end within a block keeps its stream open across rounds. When every server path
    * has been used or an empty answer arrives, a final acknowledgement lists the client paths.
    */
   private void saveFiles(String[] clientPaths, String[] serverPaths, boolean append) {
      Deque<String> pendingServerPaths = new ArrayDeque<>();
      pendingServerPaths.addAll(Arrays.asList(serverPaths));
      Deque<String> pendingClientPaths = new ArrayDeque<>();
      pendingClientPaths.addAll(Arrays.asList(clientPaths));
      String clientPath = null;
      File file = null;
      DataOutputStream stream = null;

      try {
         // pendingServerPaths shrinks only when a file is finished. A file split across blocks
         // therefore stays at the head of the next request, and its continuation arrives first.
         while (!pendingServerPaths.isEmpty()) {
            AttachmentCommand request = new AttachmentCommand();
            request.addParameter("Operation", ClientFileManager.OperationType.SAVE_FILES.toString());
            request.addParameter("ServerPaths", pendingServerPaths.toArray(new String[pendingServerPaths.size()]));
            request.addParameter("BlockSize", blockSize);
            NMultiFileDataBlock block = (NMultiFileDataBlock)this.clientChannel.runAndWait(request).fileTransfer;
            // A null block or null lengths ends the exchange early. Client files not yet started
            // are not created, and the closing message below still lists every client path.
            if (block == null || block.lengths == null) {
               break;
            }

            int offset = 0;
            for (int length : block.lengths) {
               // file is null whenever no file is in progress, so the next client path in order is
               // opened only at the start of a file, never for a continuation.
               if (file == null) {
                  clientPath = pendingClientPaths.removeFirst();
                  file = new File(clientPath);
                  // Missing parent directories are created only for absolute paths. A relative
                  // path depends on its parents already existing.
                  if (file.isAbsolute()) {
                     file.getParentFile().mkdirs();
                  }

                  // append goes straight to FileOutputStream: true adds to existing content, and
                  // false truncates it.
                  stream = new DataOutputStream(new FileOutputStream(file, append));
               }

               // A negative length marks a file that continues in the next block
               if (length < 0) {
                  // For a continuing file, everything from offset to the end of data belongs to
                  // it. With lengths [300, 500, -1] and 1,000,000 bytes of data, the third file
                  // receives bytes 800 to 999,999 and stays open.
                  if (block.data != null && block.data.length > 0) {
                     stream.write(block.data, offset, block.data.length - offset);
                  }
                  break;
               }

               // A non-negative length completes the file at the head of the list. This holds even
               // for a zero length or a block without data, which leaves the file empty, or
               // unchanged when appending.
               pendingServerPaths.removeFirst();
               if (block.data != null && block.data.length > 0) {
                  stream.write(block.data, offset, length);
               }

               // Closing the stream and clearing file makes the next length open the next client
               // path. offset then moves past the bytes just written, for example from 300 to 800
               // after a 500-byte file.
               FlFileUtil.closeQuietly(stream);
               file = null;
               offset += length;
            }
         }

         // BlockSize 0 with Done marks the end of the transfer. runAndWait keeps this handler, and
         // so the lock, until the peer answers.
         AttachmentCommand command = new AttachmentCommand();
         command.addParameter("Operation", ClientFileManager.OperationType.SAVE_FILES.toString());
         command.addParameter("BlockSize", 0);
         command.addParameter("ClientPaths", clientPaths);
         command.addParameter("Done", true);
         this.clientChannel.runAndWait(command);
      } catch (Throwable e) {
         // ClientPath names the file being written when the failure happened. It is null if the
         // failure came before any file was opened.
         AttachmentCommand command = new AttachmentCommand();
         command.addParameter("Operation", ClientFileManager.OperationType.SAVE_FILES.toString());
         command.addParameter("Error", e.getMessage());
         command.addParameter("ClientPath", clientPath);
         command.addParameter("Done", true);
         this.clientChannel.run(command);
      } finally {
         // Closes a file left open by a failure or by an exchange that ended during a
         // continuation. The stream may already have been closed inside the loop.
         FlFileUtil.closeQuietly(stream);
      }
   }

   /**
    * Prints each line followed by the platform line separator, either to clientPath or, when the
    * path is empty, to standard output. With append false, an existing file is truncated and
    * missing parent directories are created first. With append true, lines are added at the end.
    */
   private void appendFile(String clientPath, String[] newLines, boolean append, String encoding) {
      PrintStream stream = null;

      try {
         if ("".equals(clientPath)) {
            // Standard output is shared by the whole process, which is why the finally block
            // leaves it open.
            stream = System.out;
         } else {
            File file = new File(clientPath);
            if (!append) {
               File parent = file.getParentFile();
               if (parent != null) {
                  parent.mkdirs();
               }
            }

            // Without an encoding, the platform default charset applies. An unknown encoding name
            // makes the constructor throw UnsupportedEncodingException, which is reported as
            // Error.
            if (encoding == null) {
               stream = new PrintStream(new FileOutputStream(file, append));
            } else {
               stream = new PrintStream(new FileOutputStream(file, append), false, encoding);
            }
         }

         // PrintStream records write failures internally and does not throw. Errors that happen
         // after the stream opens therefore do not reach the catch below.
         for (String line : newLines) {
            stream.println(line);
         }

         AttachmentCommand command = new AttachmentCommand();
         command.addParameter("Operation", ClientFileManager.OperationType.APPEND_FILE.toString());
         command.addParameter("Done", true);
         this.clientChannel.run(command);
      } catch (Throwable e) {
         AttachmentCommand command = new AttachmentCommand();
         command.addParameter("Operation", ClientFileManager.OperationType.APPEND_FILE.toString());
         command.addParameter("Error", e.getMessage());
         command.addParameter("ClientPath", clientPath);
         command.addParameter("Done", true);
         this.clientChannel.run(command);
      } finally {
         if (stream != null && !"".equals(clientPath)) {
            stream.close();
         }

      }

   }

   /**
    * Reports properties of clientPath, or of childPath resolved under it, as named parameters. A
    * null clientPath, or an empty one with no childPath, gets a fixed set of empty or false values
    * without touching the file system. An empty clientPath with a childPath goes through the
    * two-argument File constructor, which resolves the child against a system default directory
    * rather than the working directory.
    */
   private void getFileInfo(String clientPath, String childPath) {
      AttachmentCommand command = new AttachmentCommand();
      command.addParameter("Operation", ClientFileManager.OperationType.GET_FILE_INFO.toString());
      File file = null;
      if (clientPath != null) {
         if (childPath != null && !"".equals(childPath)) {
            file = new File(clientPath, childPath);
         } else {
            file = new File(clientPath);
         }
      }

      if (clientPath != null && (!clientPath.isEmpty() || !FlStringUtil.isNullOrEmpty(childPath))) {
         try {
            command.addParameter("IsAbsolute", file.isAbsolute());
            command.addParameter("AbsolutePath", file.getAbsolutePath());
            command.addParameter("Name", file.getName());
            command.addParameter("URI", file.toURI().toString());
            command.addParameter("IsDirectory", file.isDirectory());
            boolean exists = file.exists();
            command.addParameter("Exists", exists);
            // Read-only status is checked only for existing files, so a missing file reports
            // false.
            command.addParameter("IsReadOnly", exists && SystemUtil.isReadOnly(file));
            if (file.isFile()) {
               // A leading dot is added only to a non-empty extension: "model.mph" gives ".mph"
               // and "README" gives "". Extension and Size appear only for regular files, and
               // sizes and times are sent as decimal strings.
               String extension = FlStringUtil.getExtension(file);
               if (!"".equals(extension)) {
                  extension = "." + extension;
               }

               command.addParameter("Extension", extension);
               command.addParameter("Size", String.valueOf(file.length()));
            }

            if (exists) {
               // The header check runs only for existing files. When the check fails, IsPre40Model
               // is left out of the reply rather than sent as false.
               if (this.isPre40Model(file)) {
                  command.addParameter("IsPre40Model", true);
               }

               // Files.getLastModifiedTime can throw IOException. The catch below then reports it
               // together with the fields already added.
               long lastModified = Files.getLastModifiedTime(file.toPath()).toMillis();
               command.addParameter("LastModified", String.valueOf(lastModified));
            }

            // A path with no parent, such as a bare file name, reports empty parent fields.
            File parentFile = file.getParentFile();
            command.addParameter("ParentPath", parentFile != null ? parentFile.getAbsolutePath() : "");
            command.addParameter("ParentName", parentFile != null ? parentFile.getName() : "");
         } catch (Exception e) {
            command.addParameter("Error", e.getMessage());
            // IsInvalidPath is always false in this reply, and ClientPath is the original argument
            // without childPath.
            command.addParameter("IsInvalidPath", false);
            command.addParameter("ClientPath", clientPath);
         }
      } else {
         command.addParameter("IsAbsolute", false);
         command.addParameter("AbsolutePath", "");
         command.addParameter("Name", "");
         command.addParameter("URI", "");
         command.addParameter("IsDirectory", false);
         command.addParameter("Exists", false);
         command.addParameter("IsReadOnly", false);
         command.addParameter("ParentPath", "");
         command.addParameter("ParentName", "");
      }

      command.addParameter("Done", true);
      this.clientChannel.run(command);
   }

   private void getUriInfo(String clientUri) {
      AttachmentCommand command = new AttachmentCommand();
      command.addParameter("Operation", ClientFileManager.OperationType.GET_URI_INFO.toString());
      // The whole conversion is done by FlFileUtil.uriToPath; this handler adds no error handling
      // of its own.
      command.addParameter("Path", FlFileUtil.uriToPath(clientUri));
      command.addParameter("Done", true);
      this.clientChannel.run(command);
   }

   private void getFileInternetUrl(String clientPath) {
      AttachmentCommand command = new AttachmentCommand();
      command.addParameter("Operation", ClientFileManager.OperationType.GET_FILE_INTERNET_URL.toString());

      try {
         String url = FlFileUtil.getInternetUrl(clientPath);
         // When the helper returns null, URL is omitted, so the peer receives neither a URL nor an
         // error.
         if (url != null) {
            command.addParameter("URL", url);
         }
      } catch (Exception e) {
         command.addParameter("Error", e.getMessage());
         command.addParameter("ClientPath", clientPath);
      }

      command.addParameter("Done", true);
      this.clientChannel.run(command);
   }

   /**
    * Returns true only for an existing path that RemotePathUtil classifies as remote. It returns
    * false for thin and lib-less clients, for paths the platform cannot parse, for paths that do
    * not exist and when the remote check fails with an I/O error.
    */
   private static boolean isRemoteClientPath(String clientPath) {
      if (!SystemUtil.isThinClient() && !SystemUtil.isLibLessApplication()) {
         try {
            Path path = Paths.get(clientPath);
            return Files.exists(path) && RemotePathUtil.isRemotePath(path);
         } catch (IOException | InvalidPathException e) {
            return false;
         }
      } else {
         return false;
      }
   }

   /**
    * Recognizes the file by its content as well as its name. The extension must be .mph in any
    * case, and the first bytes must equal the fixed header. Lower-casing with Locale.US keeps the
    * test independent of the default locale, whose case rules can differ. Any I/O failure while
    * opening or reading returns false.
    */
   private boolean isPre40Model(File file) {
      if (!".mph".equals(FlFileUtil.getExtension(file.getName()).toLowerCase(Locale.US))) {
         return false;
      }

      try (DataInputStream stream = new DataInputStream(new FileInputStream(file))) {
         // Serialization stream header that starts model files of versions before 4.0
         byte[] header = new byte[]{(byte)-84, (byte)-19, (byte)0, (byte)5, (byte)115, (byte)114, (byte)0, (byte)33, (byte)99, (byte)111, (byte)109, (byte)46, (byte)102, (byte)101, (byte)109, (byte)108, (byte)97, (byte)98, (byte)46, (byte)115, (byte)101, (byte)114, (byte)118, (byte)101, (byte)114, (byte)46, (byte)77, (byte)111, (byte)100, (byte)101, (byte)108, (byte)70, (byte)105, (byte)108, (byte)101, (byte)72, (byte)101, (byte)97, (byte)100, (byte)101, (byte)114, (byte)-81, (byte)2, (byte)68, (byte)-113, (byte)-17, (byte)27, (byte)-45, (byte)37, (byte)3};
         // The buffer is exactly as long as the header, so only that prefix is read and compared.
         // Content after it is never inspected.
         byte[] fileHeader = new byte[header.length];
         FlFileUtil.readFully(stream, fileHeader);
         return Arrays.equals(header, fileHeader);
      } catch (IOException e) {
         return false;
      }
   }

   private void hasChildOfType(String clientPath, String[] extensions) {
      AttachmentCommand command = new AttachmentCommand();
      command.addParameter("Operation", ClientFileManager.OperationType.HAS_CHILD_OF_TYPE.toString());
      boolean hasChild = false;

      try {
         // hasChild starts false, so a thrown exception answers HasChildOfType false together with
         // Error.
         hasChild = ClientServices.getInstance().hasChildOfType(clientPath, extensions);
      } catch (Exception e) {
         command.addParameter("Error", e.getMessage());
         command.addParameter("ClientPath", clientPath);
      }

      command.addParameter("HasChildOfType", hasChild);
      command.addParameter("Done", true);
      this.clientChannel.run(command);
   }

   private void hasExcel() {
      AttachmentCommand command = new AttachmentCommand();
      command.addParameter("Operation", ClientFileManager.OperationType.HAS_EXCEL.toString());
      command.addParameter("HasExcel", ExcelUtil.hasExcel());
      command.addParameter("Done", true);
      this.clientChannel.run(command);
   }

   private void hasModelLibraryChildren(String clientPath, String libraryName) {
      AttachmentCommand command = new AttachmentCommand();
      command.addParameter("Operation", ClientFileManager.OperationType.HAS_MODEL_LIBRARY_CHILDREN.toString());
      boolean hasChildren = false;
      // A missing path answers false without calling LibraryUtil. The depth argument -1 is passed
      // through as given.
      if ((new File(clientPath)).exists()) {
         try {
            hasChildren = LibraryUtil.hasModelChildren(clientPath, libraryName, -1);
         } catch (Exception e) {
            command.addParameter("Error", e.getMessage());
            command.addParameter("ClientPath", clientPath);
            command.addParameter("LibraryName", libraryName);
         }
      }

      command.addParameter("HasChildren", hasChildren);
      command.addParameter("Done", true);
      this.clientChannel.run(command);
   }

   private void getModelLibraryInfo(String clientPath, String libraryName, String... dirtyFiles) {
      AttachmentCommand command = new AttachmentCommand();
      command.addParameter("Operation", ClientFileManager.OperationType.GET_MODEL_LIBRARY_INFO.toString());
      String[][] info = null;

      try {
         // dirtyFiles is the varargs array, passed through as is. On failure, CatalogContentsInfo
         // is sent as null alongside Error.
         info = LibraryUtil.getCatalogContentsInfo(clientPath, libraryName, dirtyFiles);
      } catch (Throwable e) {
         command.addParameter("Error", e.getMessage());
         command.addParameter("ClientPath", clientPath);
         command.addParameter("LibraryName", libraryName);
      }

      command.addParameter("CatalogContentsInfo", info);
      command.addParameter("Done", true);
      this.clientChannel.run(command);
   }

   private void clearModelFilters(String libraryName) {
      AttachmentCommand command = new AttachmentCommand();
      command.addParameter("Operation", ClientFileManager.OperationType.CLEAR_MODEL_FILTERS.toString());

      try {
         // The call made is LibraryUtil.clearLibraryData for the given library name, whatever the
         // operation is called.
         LibraryUtil.clearLibraryData(libraryName);
      } catch (Throwable e) {
         command.addParameter("Error", e.getMessage());
      }

      command.addParameter("Done", true);
      this.clientChannel.run(command);
   }

   private void getClientUserHome() {
      AttachmentCommand command = new AttachmentCommand();
      command.addParameter("Operation", ClientFileManager.OperationType.GET_CLIENT_USER_HOME.toString());
      // Parameter order does not matter, because the command is sent only once every parameter is
      // set.
      command.addParameter("Done", true);
      String userHome = SystemUtil.getUserHome();
      command.addParameter("ClientUserHomeDirectory", userHome);
      this.clientChannel.run(command);
   }

   private void getClientSettingsDir() {
      AttachmentCommand command = new AttachmentCommand();
      command.addParameter("Operation", ClientFileManager.OperationType.GET_CLIENT_SETTINGS_DIR.toString());

      try {
         command.addParameter("ClientSettingsDirectory", SystemUtil.getSettingsDirName());
      } catch (Throwable e) {
         command.addParameter("Error", e.getMessage());
      }

      command.addParameter("Done", true);
      this.clientChannel.run(command);
   }

   private void getClientDatabasesDir() {
      AttachmentCommand command = new AttachmentCommand();
      command.addParameter("Operation", ClientFileManager.OperationType.GET_CLIENT_DATABASES_DIR.toString());

      try {
         String databasesDir = "";
         // Thin and lib-less clients answer an empty string rather than a path.
         if (!SystemUtil.isThinClient() && !SystemUtil.isLibLessApplication()) {
            databasesDir = SystemUtil.getDefaultLocalDatabasesDirRoot();
         }

         command.addParameter("ClientDatabasesDirectory", databasesDir);
      } catch (Throwable e) {
         command.addParameter("Error", e.getMessage());
      }

      command.addParameter("Done", true);
      this.clientChannel.run(command);
   }

   private void getModelIndex(String clientPath, boolean reindex) {
      AttachmentCommand command = new AttachmentCommand();
      command.addParameter("Operation", ClientFileManager.OperationType.GET_MODEL_INDEX.toString());
      String[] modelIndex = null;
      // A missing path sends ModelIndex as null. Exceptions from LibraryUtil.getModelIndex are not
      // caught in this handler.
      if ((new File(clientPath)).exists()) {
         modelIndex = LibraryUtil.getModelIndex(clientPath, reindex);
      }

      command.addParameter("ModelIndex", modelIndex);
      command.addParameter("Done", true);
      this.clientChannel.run(command);
   }

   /**
    * Null filters become empty arrays before FlFileUtil.listChildren fills children. A missing
    * path answers Exists false and an empty list with no error. name() gives the same text as the
    * toString() used by the other handlers, since the enum does not override it.
    */
   public void listChildren(String clientPath, boolean listDirs, boolean listFiles, String[] fileNames, String[] extensions) {
      if (fileNames == null) {
         fileNames = new String[0];
      }

      if (extensions == null) {
         extensions = new String[0];
      }

      AttachmentCommand command = new AttachmentCommand();
      command.addParameter("Operation", ClientFileManager.OperationType.LIST_CHILDREN.name());
      List<String> children = new ArrayList<>();
      boolean exists = false;

      try {
         File file = new File(clientPath);
         exists = file.exists();
         if (exists) {
            FlFileUtil.listChildren(file, children, listDirs, listFiles, fileNames, extensions);
         }
      } catch (Exception e) {
         command.addParameter("Error", e.getMessage());
         command.addParameter("ClientPath", clientPath);
      }

      command.addParameter("Exists", exists);
      command.addParameter("Children", children.toArray(new String[children.size()]));
      command.addParameter("Done", true);
      this.clientChannel.run(command);
   }

   /**
    * Works in two modes. With extensions, FlFileUtil walks the directory tree using levels and
    * absolute, keeping only directories that contain a file of one of those types. Without
    * extensions, collectChildren lists directories, optionally filtered by library name, and
    * absolute false strips clientPath from each result. A failure, including the limit exception
    * from collectChildren, is reported as Error along with whatever was collected before it.
    */
   private void listSubdirectories(String clientPath, int levels, boolean absolute, String libraryName, String[] extensions) {
      AttachmentCommand command = new AttachmentCommand();
      command.addParameter("Operation", ClientFileManager.OperationType.LIST_SUBDIRECTORIES.toString());
      List<String> subdirectories = new ArrayList<>();
      File dir = new File(clientPath);
      boolean exists = dir.exists();
      if (exists) {
         try {
            if (extensions != null && extensions.length > 0) {
               FlFileUtil.listSubdirectories(dir, absolute, levels, new FileFilter() {
                  @Override
                  public boolean accept(File candidate) {
                     // The anonymous filter may capture extensions because the parameter is never
                     // reassigned.
                     if (candidate.isDirectory() && FlFileUtil.containsFileOfType(candidate.getAbsolutePath(), extensions)) {
                        return true;
                     }

                     return false;
                  }
               }, subdirectories);
            } else {
               this.collectChildren(absolute ? null : clientPath, dir, subdirectories, levels, libraryName);
            }
         } catch (Throwable e) {
            command.addParameter("Error", e.getMessage());
            command.addParameter("ClientPath", clientPath);
         }
      }

      command.addParameter("Exists", exists);
      command.addParameter("Subdirectories", subdirectories.toArray(new String[subdirectories.size()]));
      command.addParameter("Done", true);
      this.clientChannel.run(command);
   }

   /**
    * Adds directories under dir to result. Without a library name it recurses while levels is not
    * zero, so levels n lists n+1 depths. With levels 1, children and grandchildren are listed;
    * with a negative value the count never reaches zero and the walk goes to the bottom. With a
    * library name, only direct children are considered and kept when they hold model children
    * within levels.
    */
   private void collectChildren(String prefix, File dir, List<String> result, int levels, String libraryName) throws IOException {
      int skipped = 0;
      boolean limitSkipped = libraryName != null && levels > 0;
      for (File child : LibraryUtil.listDirectories(dir)) {
         String absolutePath = child.getAbsolutePath();
         if (libraryName == null || LibraryUtil.hasModelChildren(absolutePath, libraryName, levels)) {
            // With a prefix, every occurrence of it in the absolute path is removed: prefix "/lib"
            // and child "/lib/a" give "/a".
            result.add(prefix == null ? absolutePath : absolutePath.replace(prefix, ""));
         } else if (limitSkipped && ++skipped > 3) {
            throw new FlException("<MAX EXCEEDED>");
         }

         if (libraryName == null && levels != 0) {
            // The recursive call passes null, matching the condition above, so deeper levels are
            // never filtered by library.
            this.collectChildren(prefix, child, result, levels - 1, null);
         }
      }

   }

   /**
    * A relative archive path is made absolute against the working directory before the existence
    * check and extraction. A missing archive answers ArchiveExists false and an empty extracted
    * path. Exceptions from ArchiveUtil propagate to the caller of handleTransfer.
    */
   private void extractArchiveEntry(String clientPath, String entryPath, String clientOutDir, boolean forceReplace) {
      AttachmentCommand command = new AttachmentCommand();
      command.addParameter("Operation", ClientFileManager.OperationType.EXTRACT_ARCHIVE_ENTRY.toString());
      if (!(new File(clientPath)).isAbsolute()) {
         clientPath = (new File(clientPath)).getAbsolutePath();
      }

      boolean exists = (new File(clientPath)).exists();
      String extractedPath = "";
      if (exists) {
         extractedPath = ArchiveUtil.extractEntry(clientPath, entryPath, clientOutDir, forceReplace);
      }

      command.addParameter("ArchiveExists", exists);
      command.addParameter("ExtractedResourcePath", extractedPath);
      command.addParameter("Done", true);
      this.clientChannel.run(command);
   }

   /**
    * Extracts one entry into a temporary folder and streams its bytes to serverPath, followed by
    * an empty closing chunk with Done. Any outcome that does not stream the entry to the end gets
    * a Success false reply. ArchiveExists tells a missing archive apart from a missing or failed
    * entry.
    */
   private void getArchiveEntry(String clientPath, String entryPath, String serverPath) {
      try {
         if (!(new File(clientPath)).exists()) {
            AttachmentCommand command = new AttachmentCommand();
            command.addParameter("Operation", ClientFileManager.OperationType.GET_ARCHIVE_ENTRY.toString());
            command.addParameter("ClientPath", clientPath);
            command.addParameter("EntryPath", entryPath);
            command.addParameter("Success", false);
            command.addParameter("ArchiveExists", false);
            command.addParameter("Done", true);
            this.clientChannel.run(command);
            return;
         }

         boolean sent = false;
         // The folder is named after the archive path's hash code, so the same path always maps to
         // the same folder. Hash codes can be negative, which gives folder names starting with a
         // minus sign.
         String extractDirPath = SystemUtil.getTempDir() + File.separatorChar + clientPath.hashCode();
         File extractDir = new File(extractDirPath);
         if (!extractDir.exists()) {
            extractDir.mkdirs();
         }

         // forceReplace is fixed to false here, unlike extractArchiveEntry, where the caller
         // chooses it.
         String extractedPath = ArchiveUtil.extractEntry(clientPath, entryPath, extractDirPath, false);
         if (extractedPath != null && extractedPath.length() > 0) {
            File extractedFile = new File(extractedPath);
            if (extractedFile.exists()) {
               DataInputStream stream = new DataInputStream(new FileInputStream(extractedFile));

               try {
                  while (true) {
                     byte[] buffer = new byte[blockSize];
                     int read = Math.max(stream.read(buffer), 0);
                     // sent becomes true only when the end of the file is reached. An exception
                     // while reading therefore skips the failure reply below and goes to the catch
                     // instead.
                     if (read == 0) {
                        sent = true;
                        break;
                     }

                     byte[] data = ArrayUtil.copyOfRange(buffer, 0, read);
                     // These chunks carry no Done or Fraction parameter, and each one waits for
                     // the peer's answer before the next read.
                     AttachmentCommand command = new AttachmentCommand();
                     command.addParameter("Operation", ClientFileManager.OperationType.GET_ARCHIVE_ENTRY.toString());
                     command.addParameter("Success", true);
                     command.addParameter("ServerPath", serverPath);
                     command.addAttachment("Data");
                     command.setAttachment(data);
                     this.clientChannel.runAndWait(command);
                  }
               } finally {
                  FlFileUtil.closeQuietly(stream);
               }

               AttachmentCommand command = new AttachmentCommand();
               command.addParameter("Operation", ClientFileManager.OperationType.GET_ARCHIVE_ENTRY.toString());
               command.addParameter("Success", true);
               command.addParameter("ServerPath", serverPath);
               command.addAttachment("Data");
               command.setAttachment(new byte[0]);
               command.addParameter("Done", true);
               this.clientChannel.runAndWait(command);
            }
         }

         // Reached when extraction returned no path or the extracted file does not exist.
         if (!sent) {
            AttachmentCommand command = new AttachmentCommand();
            command.addParameter("Operation", ClientFileManager.OperationType.GET_ARCHIVE_ENTRY.toString());
            command.addParameter("ClientPath", clientPath);
            command.addParameter("EntryPath", entryPath);
            command.addParameter("Success", false);
            command.addParameter("ArchiveExists", true);
            command.addParameter("Done", true);
            this.clientChannel.run(command);
         }
      } catch (Throwable e) {
         AttachmentCommand command = new AttachmentCommand();
         command.addParameter("Operation", ClientFileManager.OperationType.GET_ARCHIVE_ENTRY.toString());
         command.addParameter("Error", e.getMessage());
         command.addParameter("Success", false);
         command.addParameter("ClientPath", clientPath);
         command.addParameter("EntryPath", entryPath);
         command.addParameter("Done", true);
         this.clientChannel.run(command);
      }

   }

   /**
    * Pulls spreadsheet data from the peer into a temporary text file. ExcelUtil then writes that
    * data into the workbook at clientPath, sheet and range. After a successful write, the
    * temporary file is removed and a BlockSize 0 reply ends the exchange. Any failure, including
    * one from ExcelUtil, is reported as Error with the workbook path.
    */
   private void writeExcelFile(String clientPath, String serverPath, String sheet, String range, boolean overwrite) {
      try {
         File dataFile = SystemUtil.createTempFile(".txt");
         // The file from createTempFile is deleted here, and the FileOutputStream below creates it
         // again, empty.
         FlFileUtil.deleteFile(dataFile);
         DataOutputStream stream = new DataOutputStream(new FileOutputStream(dataFile));

         try {
            NMultiFileDataBlock block;
            // A negative first length means more data follows
            for (int length = -1; length < 0; length = block.lengths[0]) {
               AttachmentCommand request = new AttachmentCommand();
               request.addParameter("Operation", ClientFileManager.OperationType.WRITE_EXCEL_FILE.toString());
               request.addParameter("ServerPaths", new String[]{serverPath});
               request.addParameter("BlockSize", blockSize);
               block = (NMultiFileDataBlock)this.clientChannel.runAndWait(request).fileTransfer;
               if (block == null || block.data == null || block.data.length == 0) {
                  break;
               }

               // Blocks are appended in the order they arrive, and each one's whole data array is
               // written.
               stream.write(block.data);
            }
         } finally {
            FlFileUtil.closeQuietly(stream);
         }

         ExcelUtil.writeExcelFile(dataFile.getAbsolutePath(), clientPath, sheet, range, overwrite);
         FlFileUtil.deleteFile(dataFile);
         AttachmentCommand command = new AttachmentCommand();
         command.addParameter("Operation", ClientFileManager.OperationType.WRITE_EXCEL_FILE.toString());
         command.addParameter("BlockSize", 0);
         command.addParameter("ClientPath", clientPath);
         command.addParameter("Done", true);
         this.clientChannel.runAndWait(command);
      } catch (Throwable e) {
         AttachmentCommand command = new AttachmentCommand();
         command.addParameter("Operation", ClientFileManager.OperationType.WRITE_EXCEL_FILE.toString());
         command.addParameter("Error", e.getMessage());
         command.addParameter("ClientPath", clientPath);
         command.addParameter("Done", true);
         this.clientChannel.run(command);
      }

   }

   /**
    * Exports the given sheet and range of the workbook at clientPath to a data file through
    * ExcelUtil and streams it to serverPath. The export is skipped when the peer already has a
    * file and the workbook's checksum matches the cached one. Replies sent while streaming use
    * GET_EXISTING_FILE as the operation, while a failure uses READ_EXCEL_FILE.
    */
   private void readExcelFile(String clientPath, String serverPath, boolean serverFileExists, String sheet, String range) {
      boolean exists = false;

      try {
         File file = new File(clientPath);
         String resolvedPath = FlFileUtil.getCanonicalPath(file);
         if (file.exists() && !(new File(resolvedPath)).exists()) {
            resolvedPath = file.getAbsolutePath();
         }

         File resolvedFile = new File(resolvedPath);
         Long checksum = null;
         // The conjunction short-circuits as in getExistingFile. The checksum is computed only
         // when the peer reports its file exists, the workbook is a regular file and a cache entry
         // exists, and a computed value is reused when the cache is refreshed.
         boolean useExisting = serverFileExists && resolvedFile.isFile() && this.excelFileChecksums.containsKey(resolvedPath) && (checksum = ChecksumUtil.getChecksum(resolvedPath)).equals(this.excelFileChecksums.get(resolvedPath));
         if (useExisting) {
            AttachmentCommand command = new AttachmentCommand();
            command.addParameter("Operation", ClientFileManager.OperationType.GET_EXISTING_FILE.toString());
            command.addParameter("UseExisting", true);
            command.addParameter("Done", true);
            this.clientChannel.run(command);
         } else {
            // Removing the entry first means a failed export or transfer forces the next request
            // to export again.
            this.excelFileChecksums.remove(resolvedPath);
            File dataFile = ExcelUtil.readExcelFile(clientPath, sheet, range);
            // exists reflects the exported data file, not the workbook, and it is what the error
            // reply reports.
            exists = dataFile.exists();
            DataInputStream stream = new DataInputStream(new FileInputStream(dataFile));

            try {
               while (true) {
                  byte[] buffer = new byte[blockSize];
                  int read = Math.max(stream.read(buffer), 0);
                  // As in getExistingFile, the loop breaks before sending once read is 0, so these
                  // chunks always carry Done false and the empty message below carries Done true.
                  boolean done = read == 0;
                  if (done) {
                     break;
                  }

                  byte[] data = ArrayUtil.copyOfRange(buffer, 0, read);
                  AttachmentCommand command = new AttachmentCommand();
                  command.addParameter("Operation", ClientFileManager.OperationType.GET_EXISTING_FILE.toString());
                  command.addParameter("ServerPath", serverPath);
                  command.addAttachment("Data");
                  command.setAttachment(data);
                  command.addParameter("Done", done);
                  this.clientChannel.runAndWait(command);
               }
            } finally {
               FlFileUtil.closeQuietly(stream);
            }

            // The data file is deleted once it has been sent, and the cache then records the
            // workbook's checksum, not the export's.
            FlFileUtil.deleteFile(dataFile);
            this.excelFileChecksums.put(resolvedPath, checksum != null ? checksum : ChecksumUtil.getChecksum(resolvedPath));
            AttachmentCommand command = new AttachmentCommand();
            command.addParameter("Operation", ClientFileManager.OperationType.GET_EXISTING_FILE.toString());
            command.addParameter("ServerPath", serverPath);
            command.addAttachment("Data");
            command.setAttachment(new byte[0]);
            command.addParameter("Done", true);
            this.clientChannel.runAndWait(command);
         }
      } catch (Throwable e) {
         AttachmentCommand command = new AttachmentCommand();
         command.addParameter("Operation", ClientFileManager.OperationType.READ_EXCEL_FILE.toString());
         command.addParameter("Error", e.getMessage());
         command.addParameter("FileExists", exists);
         command.addParameter("ClientPath", clientPath);
         command.addParameter("Done", true);
         this.clientChannel.run(command);
      }

   }

   /**
    * extensions and named are parallel arrays: entry i uses extensions[i], and named[i] picks
    * between a helper returning a File, whose absolute path is taken, and one returning a path
    * string. A non-null modelTag selects the per-model helpers. If named is shorter than
    * extensions, the index error is reported as Error and no paths are sent.
    */
   private void createTempFile(String modelTag, String[] extensions, boolean[] named) {
      AttachmentCommand command = new AttachmentCommand();
      command.addParameter("Operation", ClientFileManager.OperationType.CREATE_TEMPORARY_FILE.toString());

      try {
         String[] paths = new String[extensions.length];

         for(int i = 0; i < extensions.length; ++i) {
            if (modelTag != null) {
               paths[i] = named[i] ? SystemUtil.createNamedTempFileForModel(modelTag, extensions[i]).getAbsolutePath() : SystemUtil.getTempFilePathForModel(modelTag, extensions[i]);
            } else {
               paths[i] = named[i] ? SystemUtil.createNamedTempFile(extensions[i]).getAbsolutePath() : SystemUtil.getTempFilePath(extensions[i]);
            }
         }

         command.addParameter("ClientPaths", paths);
      } catch (Throwable e) {
         command.addParameter("Error", e.getMessage());
      }

      command.addParameter("Done", true);
      this.clientChannel.run(command);
   }

   /**
    * Shares REMOVE_DIRECTORY with removeDirectory, so both replies carry the same operation value.
    * Deleted is true whenever the helper returns without throwing.
    */
   private void removeTempDir(String modelTag) {
      AttachmentCommand command = new AttachmentCommand();
      command.addParameter("Operation", ClientFileManager.OperationType.REMOVE_DIRECTORY.toString());
      boolean deleted = false;

      try {
         SystemUtil.removeTmpDirForModel(modelTag);
         deleted = true;
      } catch (Exception e) {
         command.addParameter("Error", e.getMessage());
      }

      command.addParameter("Deleted", deleted);
      command.addParameter("Done", true);
      this.clientChannel.run(command);
   }

   private void retagTempDir(String oldTag, String newTag) {
      // The reply is built only after the retag returns. Exceptions from the helper propagate to
      // the caller of handleTransfer.
      SystemUtil.reTagTmpDirForModel(oldTag, newTag);
      AttachmentCommand command = new AttachmentCommand();
      command.addParameter("Operation", ClientFileManager.OperationType.RETAG_TEMP_DIR.toString());
      command.addParameter("Done", true);
      this.clientChannel.run(command);
   }

   private void getTempDir(boolean random) {
      AttachmentCommand command = new AttachmentCommand();
      command.addParameter("Operation", ClientFileManager.OperationType.GET_TEMPORARY_DIRECTORY.toString());

      try {
         // random selects getRndTmpDirPath instead of getTempDir. A failure in either is reported
         // as Error with no path.
         command.addParameter("ClientPath", random ? SystemUtil.getRndTmpDirPath() : SystemUtil.getTempDir());
      } catch (Throwable e) {
         command.addParameter("Error", e.getMessage());
      }

      command.addParameter("Done", true);
      this.clientChannel.run(command);
   }

   /**
    * A path that does not exist answers Deleted false with no Error. A failure while deleting adds
    * Error and also leaves Deleted false.
    */
   private void removeDirectory(String clientPath) {
      AttachmentCommand command = new AttachmentCommand();
      command.addParameter("Operation", ClientFileManager.OperationType.REMOVE_DIRECTORY.toString());
      File dir = new File(clientPath);
      boolean deleted = false;
      if (dir.exists()) {
         try {
            SystemUtil.deleteDirectory(dir);
            deleted = true;
         } catch (Exception e) {
            command.addParameter("Error", e.getMessage());
            deleted = false;
         }
      }

      command.addParameter("Deleted", deleted);
      command.addParameter("Done", true);
      this.clientChannel.run(command);
   }

   private void removeFile(String clientPath) {
      AttachmentCommand command = new AttachmentCommand();
      command.addParameter("Operation", ClientFileManager.OperationType.REMOVE_FILE.toString());
      File file = new File(clientPath);
      // Deletion is attempted only when the file exists, and the helper's boolean result is sent
      // directly.
      command.addParameter("Deleted", file.exists() && FlFileUtil.deleteFile(file));
      command.addParameter("Done", true);
      this.clientChannel.run(command);
   }

   /**
    * Without a renderer, or when the renderer returns null, an FlException carrying filePath is
    * thrown and caught, so the reply holds only Error and Done. A rendered image reports its
    * width, height, resolution and color. An error stored in the image is added as Error with a
    * leading "#", and the dimensions are still sent.
    */
   private void createEquationImageFile(String filePath, String equation, int dpi, int argb) {
      AttachmentCommand command = new AttachmentCommand();
      command.addParameter("Operation", ClientFileManager.OperationType.CREATE_EQUATION_IMAGE_FILE.toString());
      EquationImage image = null;

      try {
         if (this.equationImageRenderer != null) {
            image = this.equationImageRenderer.createResult(filePath, equation, dpi, argb);
         }

         if (image == null) {
            throw new FlException("Image_file_path_X#" + filePath);
         }

         command.addParameter("Width", image.getWidth());
         command.addParameter("Height", image.getHeight());
         command.addParameter("Resolution", image.getResolution());
         command.addParameter("Argb", image.getArgb());
         if (image.getError() != null) {
            command.addParameter("Error", "#" + image.getError());
         }
      } catch (Throwable e) {
         command.addParameter("Error", e.getMessage());
      }

      command.addParameter("Done", true);
      this.clientChannel.run(command);
   }

   private void copyFile(String fromPath, String toPath) {
      AttachmentCommand command = new AttachmentCommand();
      command.addParameter("Operation", ClientFileManager.OperationType.COPY_FILE.toString());

      try {
         File source = new File(fromPath);
         File target = new File(toPath);
         // An existing target is deleted before copying. Failures in either the deletion or the
         // copy are sent as Error.
         if (target.exists()) {
            FlFileUtil.deleteFile(target);
         }

         FlFileUtil.copyFile(source, target);
      } catch (Throwable e) {
         command.addParameter("Error", e.getMessage());
      }

      command.addParameter("Done", true);
      this.clientChannel.run(command);
   }

   /**
    * The reply's Operation is the lock operation's own name, not one of this class's OperationType
    * values. ADD_READ_ONLY and REMOVE_READ_ONLY reply with only Operation and Done. Exceptions
    * from FileLockUtil are not caught in this handler.
    */
   private void handleFileLock(NFileLock.OperationType type, String clientPath) {
      File file = new File(clientPath);
      AttachmentCommand command = new AttachmentCommand();
      command.addParameter("Operation", type.toString());
      switch(type) {
      case ACQUIRE_LOCK:
         command.addParameter("AcquireLock", FileLockUtil.acquireLock(file));
         break;
      case ADD_READ_ONLY:
         FileLockUtil.addReadOnly(file);
         break;
      case GET_LOCKING_TIME:
         command.addParameter("LockingTime", FileLockUtil.getLockingTime(file));
         break;
      case GET_LOCKING_USER:
         command.addParameter("LockingUser", FileLockUtil.getLockingUser(file));
         break;
      case GET_LOCK_TYPE:
         command.addParameter("LockType", FileLockUtil.getLockType(file).toString());
         break;
      case IS_FILE_LOCKED_OR_READ_ONLY:
         command.addParameter("IsLocked", ClientServices.getInstance().isLockedOrReadOnly(clientPath, false));
         break;
      case IS_READ_ONLY:
         command.addParameter("IsReadOnly", FileLockUtil.isReadOnly(file));
         break;
      case RELEASE_LOCK:
         command.addParameter("ReleaseLock", FileLockUtil.releaseLock(file));
         break;
      case REMOVE_READ_ONLY:
         FileLockUtil.removeReadOnly(file);
      }

      command.addParameter("Done", true);
      this.clientChannel.run(command);
   }

   /**
    * Done is added before the attempt, so the single reply carries it whether or not opening
    * succeeds. A null exception message becomes an empty string, so Error is present for every
    * failure.
    */
   private void openDocument(String clientPath) {
      AttachmentCommand command = new AttachmentCommand();
      command.addParameter("Operation", ClientFileManager.OperationType.OPEN_DOCUMENT.toString());
      command.addParameter("Done", true);

      try {
         ClientFileUtil.open(clientPath);
      } catch (Throwable e) {
         String message = e.getMessage();
         if (message == null) {
            message = "";
         }

         command.addParameter("Error", message);
         command.addParameter("ClientPath", clientPath);
      }

      this.clientChannel.run(command);
   }

   /**
    * Follows the same pattern as openDocument: Done is set first, and a failure adds a non-null
    * Error and the path.
    */
   private void playSound(String clientPath) {
      AttachmentCommand command = new AttachmentCommand();
      command.addParameter("Operation", ClientFileManager.OperationType.PLAY_SOUND.toString());
      command.addParameter("Done", true);

      try {
         ClientFileUtil.playSound(clientPath);
      } catch (Throwable e) {
         String message = e.getMessage();
         if (message == null) {
            message = "";
         }

         command.addParameter("Error", message);
         command.addParameter("ClientPath", clientPath);
      }

      this.clientChannel.run(command);
   }

   /**
    * Timeouts and connection failures get their own keys, TimeoutError and ConnectError, so the
    * peer can tell them from other errors. These specific catches must come before Throwable,
    * because Java rejects a catch for a subclass placed after its superclass. connectionTimeOut is
    * passed straight to ClientServices.
    */
   private void downloadStringFromUrl(String url, int connectionTimeOut) {
      AttachmentCommand command = new AttachmentCommand();
      command.addParameter("Operation", ClientFileManager.OperationType.DOWNLOAD_STRING_FROM_URL.toString());

      try {
         String data = ClientServices.getInstance().downloadString(url, connectionTimeOut);
         command.addParameter("Data", data);
      } catch (SocketTimeoutException e) {
         command.addParameter("TimeoutError", e.getMessage());
      } catch (ConnectException e) {
         command.addParameter("ConnectError", e.getMessage());
      } catch (Throwable e) {
         command.addParameter("Error", e.getMessage());
      }

      command.addParameter("Done", true);
      this.clientChannel.run(command);
   }

   /**
    * Follows the same pattern as openDocument for showing the path in the system file browser.
    */
   private void openInFileBrowser(String clientPath) {
      AttachmentCommand command = new AttachmentCommand();
      command.addParameter("Operation", ClientFileManager.OperationType.OPEN_FILE_BROWSER.toString());
      command.addParameter("Done", true);

      try {
         ClientFileUtil.openInFileBrowser(clientPath);
      } catch (Throwable e) {
         String message = e.getMessage();
         if (message == null) {
            message = "";
         }

         command.addParameter("Error", message);
         command.addParameter("ClientPath", clientPath);
      }

      this.clientChannel.run(command);
   }

   /**
    * clientPaths and lastModifiedTimes pair by index, and each time is a decimal count of
    * milliseconds since the epoch; "1500" sets a time 1.5 seconds after it. The first failure,
    * such as a missing file or a number that cannot be parsed, stops the loop and is sent as
    * Error. Files before it keep their new times.
    */
   private void setLastModifiedTimes(String[] clientPaths, String[] lastModifiedTimes) {
      try {
         for(int i = 0; i < clientPaths.length; ++i) {
            Files.setLastModifiedTime(Paths.get(clientPaths[i]), FileTime.fromMillis(Long.parseLong(lastModifiedTimes[i])));
         }

         AttachmentCommand command = new AttachmentCommand();
         command.addParameter("Operation", ClientFileManager.OperationType.SET_LAST_MODIFIED_TIME.toString());
         command.addParameter("Done", true);
         this.clientChannel.run(command);
      } catch (Exception e) {
         AttachmentCommand command = new AttachmentCommand();
         command.addParameter("Operation", ClientFileManager.OperationType.SET_LAST_MODIFIED_TIME.toString());
         command.addParameter("Error", e.getMessage());
         command.addParameter("Done", true);
         this.clientChannel.run(command);
      }

   }

   /**
    * Values sent as the Operation parameter of replies. REMOVE_DIRECTORY answers both directory
    * and temp-directory removal, and GET_EXISTING_FILE also answers successful Excel reads.
    * File-lock replies use their own operation type instead of this enum.
    */
   private static enum OperationType {
      APPEND_FILE,
      CHECK_CAN_WRITE,
      CHECK_EXISTING_FILE,
      CHECK_IS_REMOTE_CLIENT_PATH,
      CHECK_IS_VALID_CLIENT_PATH,
      CLEAR_MODEL_FILTERS,
      COPY_FILE,
      CREATE_EQUATION_IMAGE_FILE,
      CREATE_DIRECTORY,
      CREATE_TEMPORARY_FILE,
      EXTRACT_ARCHIVE_ENTRY,
      GET_ARCHIVE_ENTRY,
      GET_CLIENT_USER_HOME,
      GET_CLIENT_SETTINGS_DIR,
      GET_CLIENT_DATABASES_DIR,
      GET_EXISTING_FILE,
      GET_FILE_INFO,
      GET_FILE_INTERNET_URL,
      GET_MODEL_INDEX,
      GET_MODEL_LIBRARY_INFO,
      GET_TEMPORARY_DIRECTORY,
      GET_URI_INFO,
      HAS_CHILD_OF_TYPE,
      HAS_EXCEL,
      HAS_MODEL_LIBRARY_CHILDREN,
      LIST_CHILDREN,
      LIST_SUBDIRECTORIES,
      OPEN_DOCUMENT,
      OPEN_FILE_BROWSER,
      OPEN_MPH_SESSION,
      PLAY_SOUND,
      READ_EXCEL_FILE,
      REMOVE_DIRECTORY,
      REMOVE_FILE,
      RESOLVE_EXTERNAL_FILE,
      RETAG_TEMP_DIR,
      SAVE_FILES,
      SET_LAST_MODIFIED_TIME,
      WRITE_EXCEL_FILE,
      DOWNLOAD_STRING_FROM_URL;
   }
}
