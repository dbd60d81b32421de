/*
 * Extracts a ChannelFile into a new temporary directory under a file name that validateFilename
 * makes safe and unique. validateFilename checks against a set of names the caller keeps across
 * calls. extractZipFile returns the file that extractFileAs gives back.
 */
package services.crossweb.util;

import com.outhink.spin.api.common.Log;
import com.outhink.util.FileUtils;
import com.outhink.util.swt.DisplayUtils;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.HashSet;
import java.util.zip.ZipFile;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.widgets.Shell;

import services.spinTo.ChannelFile;

public class Utils {

	/**
	 * Adds the chosen name to usedNames. Creating the temporary directory is the step that can
	 * throw IOException.
	 */
	public static File extractZipFile(ChannelFile channelFile, final Shell shell, HashSet usedNames) throws IOException {
        boolean unzip = false;
        File zfile;
        // The target is a fresh temporary directory plus the cleaned, deduplicated resource name.
        String holding_dir = FileUtils.createTempDirectory("ChannelFile","") + File.separator + validateFilename(channelFile.getResourceName(), usedNames);
        zfile = channelFile.extractFileAs(new File(holding_dir), null);
        if (unzip) {
            final File[] hold = {zfile};
            DisplayUtils.getOneShotUseOfDisplay().syncExec(new Runnable() {
                public void run()  {
                    try {
                        ProgressMonitorDialog pmd = new ProgressMonitorDialog(shell);
                        pmd.run(true,true, new IRunnableWithProgress() {
                            public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
                                try {
                                    File folderDir = hold[0].getParentFile(); // get zipfile directory
                                    Log.dev("ContextViewDragSourceListener:dragSetData", "extract folder dir: " + folderDir.getAbsolutePath());
                                    File newdir = new File(folderDir, hold[0].getName().substring(0, hold[0].getName().length() - 4));
                                    FileUtils.extractZipFile(newdir, new ZipFile(hold[0]), monitor);
                                    hold[0] = newdir;
                                } catch (IOException e) {
                                    Log.err("ContextViewDragSourceListener:dragSetData:extract",e);
                                }
                            }});
                    } catch (Exception e) {
                        Log.err("ContextViewDragSourceListener:dragSetData:progressmonitor",e);
                    }
                }});
            zfile = hold[0];
        }
        return zfile;
    }

    public static String validateFilename(String filename, HashSet usedNames) {
        // Replaces each of / \ : * ? " < > | with an underscore, so 'a:b.txt' becomes 'a_b.txt'.
        String newName = filename.replaceAll("[/\\\\:*?\"<>|]", "_");
        // A name not used yet is taken as it is and recorded.
        if (!usedNames.contains(newName)) {
            usedNames.add(newName);
            return newName;
        }
        String basename = "";
        String ext = "";
        // On a clash, the name is split at its dots. All parts but the last are joined again with
        // dots to form the base, and the last part is the extension, so 'x.tar.gz' gives base
        // 'x.tar' and extension 'gz'.
        String[] split = newName.split("\\.");
        for (int i = 0; i < split.length - 1; i++) {
            basename = basename.concat(split[i]);
            if (i < split.length - 2)
                basename = basename.concat(".");
        }
        if (split.length > 1) {
            ext = split[split.length - 1];
        }
        int incr = 1;
        // Tries suffixes -1, -2 and so on until one is free; if 'a_b.txt' and 'a_b-1.txt' are
        // taken, the result is 'a_b-2.txt'.
        while (usedNames.contains(newName)) {
            newName = basename + "-" + (incr ++) + "." +ext;
        }
        // The returned name is recorded so later calls with the same set avoid it.
        usedNames.add(newName);
        return newName;
    }
}
