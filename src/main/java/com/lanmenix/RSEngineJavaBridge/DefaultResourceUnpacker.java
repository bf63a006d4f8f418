/*
 * Prepares archives before the engine starts. Zip archives are extracted from the APK assets or
 * from the app's OBB directory into its external data directory. Archives marked as resource packs
 * are left in place and handed to the client as a file, offset and length. PrepareResources does
 * one step per call: it erases the registered directories one at a time, then extracts the first
 * archive whose signature is missing or stale, and once all check out it publishes the containers
 * and reports success. Each worker thread's UI-thread callback calls PrepareResources again, so
 * the sequence repeats until it finishes or a failure reaches the client. init must run first,
 * because the activity supplies paths, assets and the UI thread.
 */
package com.lanmenix.RSEngineJavaBridge;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.IOUtils;

public class  DefaultResourceUnpacker
{
    /**
     * One registered archive. mResourcePack archives are never extracted and are only exposed as
     * containers. mAPKExtension selects the OBB directory as the source; otherwise the source is
     * an asset inside the APK.
     */
    class BIRFile
    {
        private String mFileName;
        private boolean mResourcePack;
        private boolean mAPKExtension;
        
        public BIRFile(String fileName, boolean resourcePack, boolean APKExtension)
        {
            mFileName = fileName;
            mResourcePack = resourcePack;
            mAPKExtension = APKExtension;
        }
        
        /**
         * Resource packs always count as unpacked. Any other archive counts as unpacked only when
         * its signature holds exactly its current size. For example, a 5,000,000-byte archive with
         * a signature of 5,000,000 is skipped. If the signature is missing it reads as 0, and if
         * the archive was replaced by one of another size the sizes differ; either way the archive
         * is extracted again.
         */
        public boolean Unpacked(Context context)
        {
            if(mResourcePack)
                return true;
            
            long archiveSize = getArchiveSize(context, mFileName, mAPKExtension);
            long signatureSize = getSignatureSize(context, mFileName, mAPKExtension);
            if(archiveSize > 0 && signatureSize > 0 && archiveSize == signatureSize)
                return true;
            else
                return false;
        }
        
        public String getBIRFileName(Context context)
        {
            return mFileName;
        }
        
        /**
         * Only resource packs yield a container. An asset pack is read from the APK file itself,
         * at the asset's start offset and length, which openFd only provides for assets stored
         * uncompressed; an OBB pack is its own file starting at 0. The long offset and length are
         * narrowed to int.
         */
        public ResourceContainerInfo getResourceContainer(Context context)
        {
            if(!mResourcePack)
                return null;
            
            try
            {
                if(!mAPKExtension)
                {
                    AssetFileDescriptor fileDescriptor = context.getAssets().openFd(mFileName);
                    ResourceContainerInfo info = new ResourceContainerInfo(context.getPackageResourcePath(), (int)fileDescriptor.getStartOffset(), (int)fileDescriptor.getLength());
                    fileDescriptor.close();
                    return info;
                }
                else
                {
                    String fileName = generateSaveFileName(context, mFileName);
                    long archiveSize = getArchiveSize(context, mFileName, mAPKExtension);
                    // A size of 0 means the OBB file is missing or unreadable; null is returned
                    // and SetupResourceContainers leaves the archive out.
                    if(archiveSize > 0)
                        return new ResourceContainerInfo(fileName, 0, (int)archiveSize);
                    else
                        Log.e(TAG, "APK extension " + mFileName + " not found!");
                }
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
            
            return null;
        }
    }
    
    private String TAG = "DefaultResourceUnpacker";
    /**
     * Registration order is the order of extraction and of resource-pack indices.
     */
    private List<BIRFile> BIRs = new ArrayList<BIRFile>();
    /**
     * Names are relative to the unpacked data path.
     */
    private List<String> mDirectoriesToErase = new ArrayList<String>();
    private IResourceWizardClient client = null;
    /**
     * Set while an erase worker runs; EraseDirectories returns at once while it is true.
     */
    private boolean ErasingInProgress = false;
    private Activity activity = null;
    /**
     * Set before an extraction thread starts and cleared by that thread, so UnpackResources starts
     * at most one at a time.
     */
    private boolean UnpackingInProgress = false;
    
    public void AddBuiltInResourceArchive(String BIRFileName, boolean resourcePack)
    {
        BIRs.add(new BIRFile(BIRFileName, resourcePack, false));
    }
    
    public void AddExtensionResourceArchive(String EROFileName, boolean resourcePack)
    {
        BIRs.add(new BIRFile(EROFileName, resourcePack, true));
    }
    
    public void AddDirectoryToErase(String dirToErase)
    {
        mDirectoriesToErase.add(dirToErase);
    }
    
    /**
     * activity serves as the Context for all paths and assets and as the target of runOnUiThread;
     * client receives every result.
     */
    public void init(Activity a, IResourceWizardClient c)
    {
        activity = a;
        client = c;
    }
    
    
    public static final String ARCHIVE_SIGNATURE_PREFIX_APK = "unpacked-apk-";
    public static final String ARCHIVE_SIGNATURE_PREFIX_OBB = "unpacked-obb-";
    
    protected static void deleteSignature(Context context, String fileName, boolean APKExtension)
    {
        String signatureName = getArchiveSignature(fileName, APKExtension);
        String rootPath = getUnpackedDataPath(context);
        File file = new File(rootPath, signatureName);
        file.delete();
    }
    
    /**
     * The signature file is named by the archive's base name plus a prefix: assets get the apk
     * prefix and OBB archives the obb prefix. For example, the asset "data/main.zip" gives
     * "unpacked-apk-main.zip" in the unpacked data path.
     */
    protected static String getArchiveSignature(String fileName, boolean APKExtension)
    {
        File file = new File(fileName);
        String correctName = file.getName();
        
        String signaturePrefix;
        
        if(APKExtension)
            signaturePrefix = ARCHIVE_SIGNATURE_PREFIX_OBB;
        else
            signaturePrefix = ARCHIVE_SIGNATURE_PREFIX_APK;
        
        return signaturePrefix + correctName;
    }
    
    /**
     * Assets are measured through openFd and OBB archives through File.length. Any exception
     * leaves 0, which callers treat as a missing archive.
     */
    protected static long getArchiveSize(Context context, String fileName, boolean APKExtension)
    {
        long archiveSize = 0;
        try
        {
            if(APKExtension)
            {
                File file = new File(generateSaveFileName(context, fileName));
                archiveSize = file.length();
            }
            else
            {
                AssetFileDescriptor fileDescriptor = context.getAssets().openFd(fileName);
                archiveSize = fileDescriptor.getLength();
                fileDescriptor.close();
            }
        }
        catch(Exception e)
        {
            
        }
        return archiveSize;
    }
    
    /**
     * Reads one big-endian long written by storeSignature. A missing, short or unreadable file
     * yields 0, which never counts as unpacked.
     */
    protected static long getSignatureSize(Context context, String fileName, boolean APKExtension)
    {
        String signatureName = getArchiveSignature(fileName, APKExtension);
        
        FileInputStream fis = null;
        DataInputStream dis = null;
        long archiveSize = 0;
        
        String rootPath = getUnpackedDataPath(context);
        File file = new File(rootPath, signatureName);
        try
        {
            fis = new FileInputStream(file);
            dis = new DataInputStream(fis);
            
            archiveSize = dis.readLong();
        }
        catch(Exception e)
        {
            
        }
        finally
        {
            try
            {
                fis.close();
                dis.close();
            }
            catch(Exception e)
            {
            }
        }
        
        return archiveSize;
    }
    
    /**
     * getUnpackedDataPath resolves to <external storage>/Android/data/<package>. That directory is
     * both the extraction root and where the signature files live.
     */
    public static final String UNPACKED_EXP_PATH = File.separator+"Android"+File.separator+"data"+File.separator;
    
    public static String getUnpackedDataPath(Context context)
    {
        return Environment.getExternalStorageDirectory().toString() + UNPACKED_EXP_PATH + context.getPackageName();
    }
    
    public static final String EXTENSION_EXP_PATH = File.separator+"Android"+File.separator+"obb"+File.separator;
    
    protected static String getOBBDataPath(Context context)
    {
        return Environment.getExternalStorageDirectory().toString() + EXTENSION_EXP_PATH + context.getPackageName();
    }
    
    /**
     * fileName is appended under <external storage>/Android/obb/<package>, so it may contain
     * subdirectories.
     */
    protected static String generateSaveFileName(Context context, String fileName)
    {
        return getOBBDataPath(context) + File.separator + fileName;
    }
    
    /**
     * Records the archive size at the moment of the call; Unpacked later compares against it.
     * Returns false when the signature could not be written.
     */
    protected static boolean storeSignature(Context context, String fileName, boolean APKExtension)
    {
        long archiveSize = getArchiveSize(context, fileName, APKExtension);
        
        String signatureName = getArchiveSignature(fileName, APKExtension);
        String rootPath = getUnpackedDataPath(context);
        File f = new File(rootPath, signatureName);
        
        FileOutputStream fos = null;
        BufferedOutputStream bos = null;
        DataOutputStream dos = null;
        
        try
        {
            fos = new FileOutputStream(f);
            bos = new BufferedOutputStream(fos);
            dos = new DataOutputStream(bos);
            
            // Eight bytes, big-endian, in the format getSignatureSize reads back with readLong.
            dos.writeLong(archiveSize);
            dos.flush();
        }
        catch(Exception e)
        {
            return false;
        }
        finally
        {
            try
            {
                dos.close();
                bos.close();
                fos.close();
            }
            catch(Exception e)
            {
            }
        }
        
        return true;
    }
    
    public void PrepareResources()
    {
        PrepareResources(false);
    }
    
    /**
     * The three branches are mutually exclusive, so each call starts at most one worker or
     * finishes. Workers call back into PrepareResources until every directory is gone and every
     * archive is unpacked.
     */
    protected void PrepareResources(boolean ErasingTask)
    {
        if(DirectoriesErased())
        {
            if(ResourcesUnpacked())
            {
                SetupResourceContainers();
                client.OnResourceWizardSuccess();
            }
            else
            {
                // The extraction root must exist before entries and signatures are written there;
                // mkdirs creates any missing parents.
                String rootPath = getUnpackedDataPath(activity);
                Log.e(TAG, "!8!!Resources: " + rootPath);
                File dirToDir = new File(rootPath);
                dirToDir.getParentFile().mkdir();
                dirToDir.mkdir();
                dirToDir.mkdirs();
                if(!dirToDir.exists())
                {
                    Log.e(TAG, "Had not you forgot to add WRITE_EXTERNAL_STORAGE?");
                }
                
                UnpackResources();
            }
        }
        else
            EraseDirectories();
    }
    
    
    /**
     * True when every archive reports unpacked. An empty list gives true, so PrepareResources goes
     * straight to success.
     */
    protected boolean ResourcesUnpacked()
    {
        for(BIRFile BIR : BIRs)
        {
            if(!BIR.Unpacked(activity))
                return false;
        }
        
        return true;
    }
    
    /**
     * Starts only the first archive that is not unpacked. The flag is raised before the thread
     * starts, which blocks a re-entrant call. The worker's callback calls PrepareResources, which
     * picks the next archive.
     */
    protected void UnpackResources()
    {
        if(UnpackingInProgress)
            return;
            
        String rootPath = getUnpackedDataPath(activity);
        
        for(BIRFile BIR : BIRs)
        {
            if(!BIR.Unpacked(activity))
            {
                UnpackOperationInProgress(true);
                UnzipFile(BIR.getBIRFileName(activity), rootPath, BIR.mAPKExtension);
                break;
            }
        }
    }

    /**
     * Replaces any existing file, creating parent directories first. The input stream is not
     * closed here, so a ZipInputStream passed in stays usable for its next entry; the copy stops
     * at the end of the current entry.
     */
    protected void UnpackSingleEntry(InputStream ze, File of) throws IOException
    {
        FileOutputStream fos = null;
        BufferedOutputStream bos = null;

        try
        {
          of.delete();
          of.getParentFile().mkdirs();
          fos = new FileOutputStream(of);
          bos = new BufferedOutputStream(fos);          
          IOUtils.copy(ze, bos);
        } finally {
            bos.close();
            fos.close();
        }
    }
    
    /**
     * Compares canonical paths, so an entry such as "../x" under /a/pkg resolves to /a/x, fails
     * the "/a/pkg/" prefix test and aborts the whole archive. The trailing separator in the prefix
     * stops a sibling such as /a/pkg2 from passing. The returned File is the uncanonicalized one.
     */
    private static File resolveEntryFile(String destDir, String entryName) throws IOException
    {
        File base = new File(destDir).getCanonicalFile();
        File of = new File(destDir, entryName);
        String canonical = of.getCanonicalPath();
        String basePath = base.getPath();
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        if(!canonical.equals(basePath) && !canonical.startsWith(prefix))
            throw new IOException("Zip entry is outside of the target directory: " + entryName);
        return of;
    }
    
    /**
     * Extraction runs on a background thread and its outcome is handled on the UI thread. On
     * success the signature is written, and only then is PrepareResources re-entered. If writing
     * the signature or extracting fails, the client is told and the sequence ends.
     */
    protected void UnzipFile(final String filename, final String destDir, final boolean APKExtension)
    {
        Log.i(TAG, "ResourceWizard.UnzipFile: " + filename + " into: " + destDir + " APKExtension: " + APKExtension);
        
        Thread T1 = new Thread()
        {
            public void run()
            {
                Log.i(TAG, "ResourceWizard.UnzipFileAPK run()");
                
                // Removing the asset signature before extraction means that an asset unpack cut
                // short leaves no matching signature, and the next run extracts it again.
                deleteSignature(activity, filename, false);
                
                Exception exe = null;
                if(APKExtension)
                    exe = UnzipOBBFileThread(filename, destDir);
                else
                    exe = UnzipAPKFileThread(filename, destDir);
                
                // Cleared before the UI callback is posted, so the PrepareResources that it
                // triggers may start the next archive.
                UnpackOperationInProgress(false);
                
                final Exception _result = exe;
                activity.runOnUiThread(new Runnable()
                    {
                        public void run()
                        {
                            if(_result == null)
                            {
                                if(storeSignature(activity, filename, APKExtension))
                                    PrepareResources();
                                else if(client != null)
                                    client.OnResourceWizardFail("Failed to store the signature of: " + filename);
                            }
                            else
                            {
                                if(client != null)
                                    client.OnResourceWizardFail("Failed to unpack: " + filename + " (" + _result.getLocalizedMessage() + ")");
                            }
                        }
                    });
            }
        };
        
        // NORM_PRIORITY is 5, so the worker runs at priority 3 to leave the UI thread more CPU
        // time.
        T1.setPriority(Thread.NORM_PRIORITY - 2);
        T1.start();
    }
    
    
    /**
     * ZipFile reads the central directory of the OBB file. Progress is the compressed bytes of the
     * entries already written divided by the file length, sent before each entry. For example,
     * with a 100 MB file whose first two entries total 30 MB compressed, the third entry is
     * reported at 0.3. Returns null on success or the first exception, which stops extraction.
     */
    protected Exception UnzipOBBFileThread(final String filename, final String destDir)
    {
    	
        Exception resultE = null;
        ZipFile zipFile = null;
        activity.runOnUiThread(new Runnable()
            {
                public void run()
                {
                    if(client != null)
                        client.DisplayUnpackingProgress(filename, "", 0.0f);
                }
            });
        try
        {
            File file = new File(getOBBDataPath(activity), filename);
            long SZ = file.length();
            
            zipFile = new ZipFile(file);
            Enumeration<? extends ZipEntry> zipFileEnum = zipFile.entries();
            
            // An archive with no entries throws NoSuchElementException here, and the outer catch
            // turns it into a failure.
            ZipEntry ze = zipFileEnum.nextElement();
            
            long currentExtract = 0;
            
            while(ze != null)
            {
                
                final String _entryName = ze.getName();
                final File of = resolveEntryFile(destDir, _entryName);
                
                final float _progress = (float)currentExtract / (float)SZ;
                activity.runOnUiThread(new Runnable()
                    {
                        public void run()
                        {
                            if(client != null)
                            	client.DisplayUnpackingProgress(filename, _entryName, _progress);
                        }
                    });
                
                if(ze.isDirectory())
                {
                    of.mkdirs();
                }
                else
                {
                    BufferedInputStream rawbis = new BufferedInputStream(zipFile.getInputStream(ze));
                    UnpackSingleEntry(rawbis, of);
                    rawbis.close();
                }
                
                currentExtract += ze.getCompressedSize();
                ze = null;
                // nextElement throws at the end of the entries; swallowing that leaves ze null and
                // ends the loop.
                try
                {
                    ze = zipFileEnum.nextElement();
                }
                catch(NoSuchElementException nse)
                {}
            }
        }
        catch(Exception e)
        {
            resultE = e;
            Log.e(TAG, "UnzipOBBFileThread error! MSG: " + e.toString() + " " + e.getMessage());
        }
        finally
        {
            // Closing the archive also closes an entry stream that a failed copy left open.
            try
            {
                zipFile.close();
            }
            catch(Exception e)
            {
            }
        }
        
        return resultE;
    }
    
    /**
     * Streams the asset sequentially through openFd and ZipInputStream, which needs the asset
     * stored uncompressed. Progress is relative to the asset's length, as in UnzipOBBFileThread.
     */
    protected Exception UnzipAPKFileThread(final String filename, final String destDir)
    {
        
        
        Exception rE = null;
        activity.runOnUiThread(new Runnable()
            {
                public void run()
                {
                    if(client != null)
                        client.DisplayUnpackingProgress(filename, "", 0.0f);
                }
            });
        
        ZipInputStream zis = null;
        BufferedInputStream fis = null;
        try
        {
            
            
            AssetFileDescriptor afd = activity.getAssets().openFd(filename);
            long SZ = afd.getLength();
            fis = new BufferedInputStream(afd.createInputStream());
            zis = new ZipInputStream(fis);
          
            ZipEntry ze = zis.getNextEntry();
            
            long currentExtract = 0;
            
            while(ze != null)
            {
                
                final String _entryName = ze.getName();
                final File of = resolveEntryFile(destDir, _entryName);
                final float _progress = (float)currentExtract / (float)SZ;
                activity.runOnUiThread(new Runnable()
                    {
                        public void run()
                        {
                            if(client != null)
                            	client.DisplayUnpackingProgress(filename, _entryName, _progress);
                        }
                    });
                
                if(ze.isDirectory())
                {
                    of.mkdirs();
                }
                else
                {
                    // The shared ZipInputStream is passed in directly; UnpackSingleEntry reads
                    // only the current entry and leaves the stream open for getNextEntry.
                    UnpackSingleEntry(zis, of);
                }
                
                currentExtract += ze.getCompressedSize();
                ze = zis.getNextEntry();
            }
        }
        catch(Exception e)
        {
            rE = e;
            Log.e(TAG, "UnzipAPKFileThread error! MSG: " + e.toString() + " " + e.getMessage());
        }
        finally
        {
            try
            {
                zis.close();
                fis.close();
            }
            catch(Exception e)
            {
            }
        }
        
        return rE;
    }
    
    /**
     * Containers are collected in registration order, so if the first and third archives are packs
     * they get indices 0 and 1. Index -1 clears the client's list first. With no packs, the client
     * is not called at all.
     */
    private void SetupResourceContainers()
    {
        
        List<ResourceContainerInfo> RCIs = new ArrayList<ResourceContainerInfo>();
        for(BIRFile BIR : BIRs)
        {
            ResourceContainerInfo RCI = BIR.getResourceContainer(activity);
            if(RCI != null)
                RCIs.add(RCI);
        }
        
        if(RCIs.size() > 0) //if is needed any resource package
        {
            
            client.StoreResourcePackageInfo(-1, null, 0, 0); //Cleanup packages
        
            int index = 0;
            for(ResourceContainerInfo RCI : RCIs)
            {
            	client.StoreResourcePackageInfo(index, RCI.getContainerFileName(), RCI.getContainerStartOffset(), RCI.getContainerSize());
                index++;
            }
        }
    }
    
    protected void UnpackOperationInProgress(boolean val)
    {
        UnpackingInProgress = val;
    }
    
    /**
     * False while any registered directory still exists under the unpacked data path.
     */
    private boolean DirectoriesErased()
    {
        
        for(String directory : mDirectoriesToErase)
        {
            File dirToDir = new File(getUnpackedDataPath(activity), directory);
            if(dirToDir.isDirectory() && dirToDir.exists())
                return false;
            
        }
        return true;
    }
    
    /**
     * Starts erasing only the first directory that still exists, and returns. When none is left it
     * re-enters PrepareResources, which then passes DirectoriesErased.
     */
    private void EraseDirectories()
    {
        if(ErasingInProgress)
            return;
        
        for(String directory : mDirectoriesToErase)
        {
            File dirToDir = new File(getUnpackedDataPath(activity), directory);
            if(dirToDir.isDirectory() && dirToDir.exists())
            {
                EraseSingleDirectory(dirToDir.getAbsoluteFile(), directory);
                return;
            }
        }
        
        PrepareResources(true);
    }
    
    /**
     * PrepareResources runs on the UI thread once the directory is gone; a directory that stays
     * is reported as a failure, which ends the preparation.
     */
    private void EraseSingleDirectory(final File path, final String refDirectory)
    {
        ErasingInProgress = true;
        new Thread(new Runnable()
            {
                public void run()
                {
                    Exception exe = null;
                    try
                    {
                        deleteDirectory(path, refDirectory);
                        // File.delete failures are silent in deleteDirectory, so this existence
                        // check is what turns a partial erase into a failure.
                        if(path.exists())
                            exe = new IOException(refDirectory + " is still there");
                    }
                    catch(Exception e)
                    {
                        exe = e;
                    }
                    
                    // Cleared before the UI callback so that its PrepareResources call can start
                    // erasing the next directory.
                    ErasingInProgress = false;
                    final Exception _result = exe;
                    activity.runOnUiThread(new Runnable()
                        {
                            public void run()
                            {
                                if(_result == null)
                                    PrepareResources(true);
                                else if(client != null)
                                    client.OnResourceWizardFail("Failed to erase: " + _result.getLocalizedMessage());
                            }
                        });
                }
            }).start();
    }
    
    /**
     * Depth-first deletion. Erasing progress is reported for each directory visited, as a path
     * relative to the registered directory (for example "cache", then "cache/img"). A path that is
     * not a directory is left untouched.
     */
    public void deleteDirectory(File inPath, final String refDirectory)
    {
        if(inPath.isDirectory()) //clear everything inside, then the directory itself
        {
            activity.runOnUiThread(new Runnable()
                {
                    public void run()
                    {
                        if(client != null)
                        	client.DisplayErasingProgress(refDirectory);
                    }
                });
            
            String[] subpaths = inPath.list();
            if(subpaths == null) // unreadable: the directory stays and its erase fails
                subpaths = new String[0];
            for(String subpath : subpaths)
            {
                File dirToDir = new File(inPath, subpath);
                if(dirToDir.isDirectory())
                {
                    deleteDirectory(dirToDir, refDirectory + File.separator + subpath);
                    dirToDir.delete();
                }
                else
                    dirToDir.delete();
            }
            inPath.delete();
        }
    }

}
