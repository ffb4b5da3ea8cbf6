/*
 * Routes log messages to logcat, a main log file, a simplified log file, stdout and stderr, chosen
 * by the bit mask optDestination. The e, w, i, d and v wrappers replace null or empty tags and
 * messages, append the caller's class, method and line, and pass everything to the synchronized
 * println, which builds a priority/thread/tag/message line and, for the main file, adds a
 * timestamp and sometimes a header block or blank divider line. appendLineToFile and
 * appendLineToSimplifiedFile open their streams lazily through the IOFactory from Factories and
 * rotate to a ".01" backup once a file reaches 2 MB. The streams and timestamps are static state
 * shared by all callers and are touched only from synchronized public methods or private helpers
 * called from them. logNative maps native levels onto these priorities and also feeds filtered
 * messages to the simplified file, while saveSystemLog dumps logcat into a separate system file.
 */
package com.lanvino.common.util;

import android.content.Context;

import com.lanvino.common.mdm.Factories;
import com.lanvino.common.mdm.IOFactory;
import com.lanvino.common.mdm.nomdm.DefaultIOFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds only static state and static methods, so settings and open files are process-wide and
 * every caller shares them.
 */
public class Log 
{
    //Settings
    private static final String optHeaderLine = Utils.repeatString("#", 132);
    private static       boolean optFileFlush = true;          //Flush output stream after each write?
    private static       boolean optFileClose = false;         //Close log file after each write?
    private static       boolean optVerbose = true;
    /**
     * The default 3 is 0x01 | 0x02, which means logcat plus the main file, with the simplified
     * file, stdout and stderr off.
     */
    private static       int     optDestination = 3; //Bit mask: 0x01 logcat, 0x02 file, 0x04 simplified file, 0x08 stdout, 0x10 stderr
    private static       String  optRemoteTcpHost = "192.168.1.1";
    private static       int     optRemoteTcpPort = 9999;
    /**
     * When false, getCallerStackStr returns an empty string, so messages carry no caller location.
     */
    private static       boolean optAutoTrace = true;
    /**
     * Enables the header block on the first main-file line and a blank line after a quiet gap.
     * Each of the two files keeps its own last-write time for this.
     */
    private static       boolean optAutoDivider = true;

    /**
     * The four name and directory fields start null and are filled with defaults by their getters
     * on first use. setFileName overwrites the two log file names.
     */
    private static       String  logDirectory = null;
    private static       String  logFileName = null;
    private static       String  logSystemFileName = null;
    private static       String  logSimplifiedFileName = null;

    /**
     * The open main-file stream and its writer. A null osw means the file is closed, and the next
     * appendLineToFile reopens it.
     */
    private static       OutputStream fos = null;
    private static       OutputStreamWriter osw = null;
    /**
     * Timer value of the last main-file line. It stays 0 until the first line is written, and that
     * 0 is what triggers the header. Nothing in this class resets it, so the header appears once
     * per process.
     */
    private static       double  lastLogTime = 0;

    //Simplified
    private static       double  lastLogTime_ = 0;
    /**
     * The simplified-file stream and writer, handled the same way as fos and osw but opened and
     * closed separately.
     */
    private static       OutputStream fos_ = null;
    private static       OutputStreamWriter osw_ = null;
    
    /**
     * Writes one CRLF-terminated line to the main file and returns false on any exception. It is
     * called only from the synchronized println, which serializes access to fos and osw.
     */
    private static boolean appendLineToFile(String line)
    {
        try
        {
            // Start time for the slow-write report below. Timer differences are treated as
            // seconds.
            double T = Utils.getTimer();
            
            // Opens lazily. The stream stays open between calls unless optFileClose is set or a
            // close method runs.
            if (osw == null)
            {
                IOFactory factory = Factories.getIOFactory();
                // Checked before the stream is opened, so it tells whether the file already held
                // content.
                boolean append = factory.newFile(getFilePath()).exists();
                fos = factory.openOutputStream(Utils.getContext(), getFileName(), getFileCreationMode());
                osw = new OutputStreamWriter(fos);

                // An empty line written just after creating a new file is dropped, so a fresh file
                // never starts with a blank divider line. For example, the first header pass on a
                // missing file skips its leading "" and begins with the row of '#' characters.
                if (append || !line.equals(""))
                {
                    if (!Utils.isGoodDynamicsBuild()) // No logrotation during MDM
                    {
                        // Size of the file through its channel, in bytes. This cast works only if
                        // the factory returns a FileOutputStream. The limit is 2 * 1024 * 1024 =
                        // 2,097,152 bytes, and rotation happens before the write, so the current
                        // line starts the new file.
                        if (((FileOutputStream)fos).getChannel().size() >= 2*1024*1024) //2MB
                            doLogRotation();
                    }
                    osw.write(line + "\r\n");
                }
            }
            else
            {
                if (!Utils.isGoodDynamicsBuild()) // No logrotation during MDM
                {
                    if (((FileOutputStream)fos).getChannel().size() >= 2*1024*1024) //2MB
                        doLogRotation();
                }
                // Lines end in CR LF whatever the platform separator is.
                osw.write(line + "\r\n");
            }
            
            // Flushing on every line keeps the file complete if the process dies, at the cost of
            // one write per line.
            if (optFileFlush)
                osw.flush();
            
            // With optFileClose the stream is reopened on the next call, because closeFile clears
            // osw.
            if (optFileClose)
                closeFile();
            
            double elapsedTime = Utils.getTimer() - T;
            
            // Writes taking 0.1 seconds or more, including any rotation, are reported to logcat.
            if (elapsedTime >= 0.1) { //Report slow writes
                AndroidLog.w("Log", String.format("appendLineToFile() elapsedTime = %.6f sec", elapsedTime));
            }
            
            return true;
        }
        catch (Exception e)
        {
            // Errors go to AndroidLog rather than to Log.e, because Log.e would re-enter println
            // and retry the same failing file write.
            AndroidLog.e("Log", "Unable to write to log file", e);
            return false;
        }
    }

    //Simplified
    private static boolean appendLineToSimplifiedFile(String line) 
    {
        // Works like appendLineToFile on the simplified streams and backup path, except that
        // optFileClose is not applied, so this file stays open between lines.
        try
        {
            double T = Utils.getTimer();

            if (osw_ == null)
            {
                IOFactory factory = Factories.getIOFactory();
                boolean append = factory.newFile(getSimplifiedFilePath()).exists();
                fos_ = factory.openOutputStream(Utils.getContext(), getSimplifiedFileName(), getFileCreationMode());
                osw_ = new OutputStreamWriter(fos_);

                if (append || !line.equals(""))
                {
                    if (!Utils.isGoodDynamicsBuild()) // No logrotation during MDM
                    {
                        if (((FileOutputStream)fos_).getChannel().size() >= 2*1024*1024) //2MB
                            doSimplifiedLogRotation();
                    }
                    osw_.write(line + "\r\n");
                }
            }
            else
            {
                if (!Utils.isGoodDynamicsBuild()) // No logrotation during MDM
                {
                    if (((FileOutputStream)fos_).getChannel().size() >= 2*1024*1024) //2MB
                        doSimplifiedLogRotation();
                }
                osw_.write(line + "\r\n");
            }

            if (optFileFlush)
                osw_.flush();

            double elapsedTime = Utils.getTimer() - T;

            if (elapsedTime >= 0.1) { //Report slow writes
                AndroidLog.w("Log", String.format("appendLineToSimplifiedFile() elapsedTime = %.6f sec", elapsedTime));
            }

            return true;
        }
        catch (Exception e)
        {
            AndroidLog.e("Log", "Unable to write to log file", e);
            return false;
        }
    }
    
    /**
     * Closes the main file, renames it to the ".01" backup path and opens a fresh stream under the
     * original name. The caller writes to osw immediately afterwards.
     */
    private static boolean doLogRotation()
    {
        boolean success = true;
        
        try {
            // The file must be closed before the rename so that no buffered data is lost and the
            // old stream is released.
            if (!closeFile()) {
                AndroidLog.e("Log", "Unable to close file");
                success = false;
            }
            else
            {
                IOFactory factory = Factories.getIOFactory();
                
                // If the rename fails, success becomes false, but the code below still reopens a
                // stream on the same path in append mode, so writing continues into the file that
                // was not rotated.
                if (!factory.newFile(getFilePath()).renameTo(factory.newFile(getBackupFilePath())))
                {
                    AndroidLog.e("Log", "Unable to rename file");
                    success = false;
                }
    
                fos = factory.openOutputStream(Utils.getContext(), getFileName(), getFileCreationMode());
                osw = new OutputStreamWriter(fos);
            }
        } catch (Exception e) {
            AndroidLog.e("Log", "Unable to logrotate", e);
            success = false;
        }
        
        return success;
    }

    //Simplified
    private static boolean doSimplifiedLogRotation()
    {
        // Mirror of doLogRotation for the simplified streams, using getSimplifiedFilePath and its
        // ".01" backup.
        boolean success = true;

        try {
            if (!closeSimplifiedFile()) {
                AndroidLog.e("Log", "Unable to close file");
                success = false;
            }
            else
            {
                IOFactory factory = Factories.getIOFactory();

                if (!factory.newFile(getSimplifiedFilePath()).renameTo(factory.newFile(getBackupSimplifiedFilePath())))
                {
                    AndroidLog.e("Log", "Unable to rename file");
                    success = false;
                }

                fos_ = factory.openOutputStream(Utils.getContext(), getSimplifiedFileName(), getFileCreationMode());
                osw_ = new OutputStreamWriter(fos_);
            }
        } catch (Exception e) {
            AndroidLog.e("Log", "Unable to logrotate", e);
            success = false;
        }

        return success;
    }

    
    /**
     * Builds a suffix such as "\t[ui.Main.onCreate:42]" naming the frame that called the public
     * logging wrapper. callerDepth moves that frame further up the stack, and every caller in this
     * class passes 0.
     */
    private static String getCallerStackStr(int callerDepth)
    {
        if (optAutoTrace) {
            // Index 4 skips the two leading frames Android reports for getStackTrace itself, this
            // method, and the wrapper (e, w, i, d or v) that called it. Depth 0 therefore lands on
            // the wrapper's caller.
            int elementIndex = 4 + callerDepth;
            StackTraceElement[] elements = Thread.currentThread().getStackTrace();
            if (elements.length > elementIndex) {
                StackTraceElement element = elements[elementIndex];
                String className = element.getClassName();
                StringBuilder sb = new StringBuilder(80);
                sb.append('\t');
                sb.append('[');
                // The fixed package prefix is stripped to keep lines short. A frame in prefix +
                // "ui.Main" stays "ui.Main", and classes outside the prefix keep their full names.
                if (className.startsWith("com.lanvino.")) {
                    sb.append(className.substring("com.lanvino.".length()));
                }
                else {
                    sb.append(className);
                }
                sb.append('.');
                sb.append(element.getMethodName());
                int lineNumber = element.getLineNumber();
                // A line number of -1 means it is unavailable, so ":line" is left out.
                if (lineNumber!=-1) {
                    sb.append(':');
                    sb.append(lineNumber);
                }
                sb.append(']');
                return sb.toString();
            }
            else {
                // Returned when the stack is too shallow to reach the wanted frame.
                return "\t[Unknown]";
            }
        } else {
            return "";
        }
    }

    
    
    
    /**
     * Closes the open files of enabled destinations without changing the mask, so the next println
     * reopens them lazily.
     */
    public static synchronized void disable()
    {
        if (isDestination(0x02))
            closeFile();
        if (isDestination(0x04)) //Simplified
            closeSimplifiedFile();
    }

    /**
     * Always stores the flag, but switches logcat output through AndroidLog only after Utils is
     * initialized and only if logs may be disabled or the build is the MDM one.
     */
    public static synchronized void setVerbose(boolean verbose)
    {
        optVerbose = verbose;
        if (Utils.isInitialized() && (Utils.canDisableLogs() || Utils.isGoodDynamicsBuild()))
            AndroidLog.setEnabled(verbose);
    }
    
    /**
     * True if any bit of the argument is set in the mask. With the default 3, isDestination(0x02)
     * is true and isDestination(0x04) is 3 & 4 = 0, which is false.
     */
    public static synchronized boolean isDestination(int destination)
    {
        return (optDestination & destination) != 0;
    }
    
    /**
     * Replaces the whole mask and closes the file of any file destination now off. Turning a file
     * on opens nothing, because opening waits for the next write.
     */
    public static synchronized void setDestination(int destination)
    {
        optDestination = destination;
        
        if (!isDestination(0x02))
            closeFile();

        if (!isDestination(0x04)) //Simplified
            closeSimplifiedFile();
    }

    /**
     * Only sets bits. Any newly enabled file opens on its next write.
     */
    public static synchronized void addDestination(int destination)
    {
        optDestination |= destination;
    }

    /**
     * Clears the given bits and closes files whose bit is now off. For example, a mask of 7 with
     * 0x02 removed becomes 5, and the main file is closed.
     */
    public static synchronized void removeDestination(int destination)
    {
        optDestination &= ~destination;
        
        if (!isDestination(0x02))
            closeFile();
        
        if (!isDestination(0x04)) //Simplified
            closeSimplifiedFile();
    }
    
    /**
     * Resolved from Utils on first call and then cached for the life of the process.
     */
    public static synchronized String getDirectory()
    {
        if (logDirectory == null)
            logDirectory = Utils.getFilesDirectory();
        return logDirectory;
    }
    
    public static synchronized String getFilePath()
    {
        // In the MDM build the bare file name is the path handed to the IOFactory. Otherwise it is
        // joined to the files directory.
        return Utils.isGoodDynamicsBuild() ? getFileName() : (getDirectory() + File.separatorChar + getFileName());
    }

    public static synchronized String getSimplifiedFilePath() //Simplified
    {
        return Utils.isGoodDynamicsBuild() ? getSimplifiedFileName() : (getDirectory() + File.separatorChar + getSimplifiedFileName());
    }
    
    public static synchronized String getFileName()
    {
        // Falls back to a fixed default name until setFileName replaces it.
        if (logFileName == null)
            logFileName = "Bria.log";
        return logFileName;
    }

    public static synchronized String getSimplifiedFileName() //Simplified
    {
        // Fixed default for the simplified file until setFileName derives a name from the main
        // one.
        if (logSimplifiedFileName == null)
            logSimplifiedFileName = "BriaSimplified.log";
        return logSimplifiedFileName;
    }
    
    public static synchronized String getBackupFilePath()
    {
        // A single backup generation. Each rotation renames the current file onto this ".01" path.
        return getFilePath() + ".01";
    }

    public static synchronized String getBackupSimplifiedFilePath()
    {
        return getSimplifiedFilePath() + ".01";
    }
    
    /**
     * Name only, without a directory, matching the names getFileList reports.
     */
    public static synchronized String getBackupFileName()
    {
        return getFileName() + ".01";
    }

    public static synchronized String getSystemFileName()
    {
        if (logSystemFileName == null)
            logSystemFileName = "System.log";
        return logSystemFileName;
    }
    
    public static synchronized String getSystemFilePath()
    {
        // Unlike the log paths, this one always includes the directory, even in the MDM build.
        // saveSystemLog writes here with a plain File and logcat.
        return getDirectory() + File.separatorChar + getSystemFileName();
    }
    
    public static synchronized void setFileName(String name)
    {
        // Both files are closed first so that the next write opens them under the new names rather
        // than continuing the old streams.
        closeFile();
        logFileName = name;

        //Simplified
        closeSimplifiedFile();
        // Inserts "Simplified" before the extension. "App.log" becomes "AppSimplified.log", while
        // a name without ".log", such as "App.txt", becomes "App.txtSimplified".
        if (name.endsWith(".log"))
        {
            String[] arr = name.split("\\.");
            logSimplifiedFileName = arr[0] + "Simplified." + arr[1];
        }
        else
        {
            logSimplifiedFileName = name + "Simplified";
        }

    }
    
    
    /**
     * Returns true when nothing is open. Otherwise it flushes, closes the writer and the stream,
     * and nulls both fields even if closing threw, so the next append opens a new stream.
     */
    public static synchronized boolean closeFile()
    {
        boolean success = true;

        if (osw != null)
        {
            // flushFile flushes only while the 0x02 bit is set. The close below still flushes the
            // writer either way.
            success &= flushFile();
            
            try {
                osw.close();
                fos.close();
            } catch (Exception e)
            {
                AndroidLog.e("Log", "Unable to close log file", e);
                success = false;
            }
            
            osw = null;
            fos = null;
        }

        return success;
    }

    //Simplified
    public static synchronized boolean closeSimplifiedFile()
    {
        // Same contract as closeFile for the simplified streams.
        boolean success = true;

        if (osw_ != null)
        {
            success &= flushSimplifiedFile();

            try {
                osw_.close();
                fos_.close();
            } catch (Exception e)
            {
                AndroidLog.e("Log", "Unable to close log file", e);
                success = false;
            }

            osw_ = null;
            fos_ = null;
        }

        return success;
    }
    
    /**
     * Does nothing and returns true if the main file is not a destination or not open. It returns
     * false only when the flush throws.
     */
    public static synchronized boolean flushFile()
    {
        boolean success = true;

        if (isDestination(0x02))
        {
            if (osw != null)
            {
                try {
                    osw.flush();
                } catch (Exception e)
                {
                    AndroidLog.e("Log", "Unable to flush log file", e);
                    success = false;
                }
            }
        }

        return success;
    }

    //Simplified
    public static synchronized boolean flushSimplifiedFile()
    {
        boolean success = true;

        if (isDestination(0x04))
        {
            if (osw_ != null)
            {
                try {
                    osw_.flush();
                } catch (Exception e)
                {
                    AndroidLog.e("Log", "Unable to flush simplified log file", e);
                    success = false;
                }
            }
        }

        return success;
    }
    
    /**
     * Closes both streams so that no open handle keeps writing to a deleted file, then deletes the
     * main, backup, system, simplified and simplified backup files.
     */
    public static synchronized boolean deleteFile()
    {
        closeFile();
        closeSimplifiedFile(); //Simplified
        
        boolean success = true;
        File file = Factories.getIOFactory().newFile(getFilePath());
        if (file.isFile())
        {
            success &= file.delete();
        }
        else
        {
            // A missing main file makes the result false. Missing optional files leave the result
            // unchanged.
            success = false;
        }
        File file2 = Factories.getIOFactory().newFile(getFilePath() + ".01");
        if (file2.isFile())
        {
            success &= file2.delete();
        }
        File file3 = Factories.getIOFactory().newFile(getSystemFilePath());
        if (file3.isFile())
        {
            success &= file3.delete();
        }
        //Simplified
        File file4 = Factories.getIOFactory().newFile(getSimplifiedFilePath());
        if (file4.isFile())
        {
            success &= file4.delete();
        }
        File file5 = Factories.getIOFactory().newFile(getBackupSimplifiedFilePath());
        if (file5.isFile())
        {
            success &= file5.delete();
        }

        return success;
    }
    
    /**
     * Returns file names, not paths, for whichever of the main, backup and system files exist, so
     * at most three entries. The simplified files are not listed.
     */
    public static synchronized List<String> getFileList()
    {
        List<String> files = new ArrayList<String>(5);
                
        File file = Factories.getIOFactory().newFile(getFilePath());
        if (file.isFile())
        {
            files.add(getFileName());
        }
        
        File file2 = Factories.getIOFactory().newFile(getBackupFilePath());
        if (file2.isFile())
        {
            files.add(getBackupFileName());
        }
        
        // The system file is checked with a DefaultIOFactory instead of the configured factory,
        // because saveSystemLog writes it directly through logcat.
        File file3 = (new DefaultIOFactory()).newFile(getSystemFilePath());
        if (file3.isFile())
        {
            files.add(getSystemFileName());
        }
        
        return files;
    }
    
    
    private static int getFileCreationMode()
    {
        // Append mode lets a reopened stream continue after the existing content instead of
        // truncating it.
        return Context.MODE_APPEND;
    }

    
    /**
     * Sends one message to every enabled destination. It returns 1 once Utils is initialized and
     * the main-file write, if any, succeeded, and 0 when logging is off, Utils is not yet
     * initialized, or a file write failed. Logcat output does not wait for initialization.
     */
    public static synchronized int println(int priority, String tag, String msg)
    {
        int success = 0;
        
        if (AndroidLog.isLoggingEnabled())
        {
            if (tag.length() != 0)
            {
                // A tag of "-" is replaced by an empty tag. Empty tags are left as they are.
                if (tag.equals("-"))
                {
                    tag = "";
                }
            }
            
            if (isDestination(0x01))
            {
                AndroidLog.println(priority, tag, msg, null);
            }
            
            if (Utils.isInitialized())
            {
                success = 1;
                
                // ~0x01 matches every bit except logcat. A mask of 0x01 skips formatting, while
                // 0x04 alone builds sb here but writes nothing, because the simplified file is
                // written only by printlnSimplified.
                if (isDestination(~0x01)) //Any destination except logcat
                {
                    StringBuilder sb = new StringBuilder();
                    
                    // The values 2 to 7 are the Android log priorities from VERBOSE to ASSERT. Any
                    // other value adds no name, so the line starts with a tab.
                    switch(priority)
                    {
                        case 2:
                            sb.append("Verbose");
                            break;
                        case 3:
                            sb.append("Debug");
                            break;
                        case 4:
                            sb.append("Info");
                            break;
                        case 5:
                            sb.append("Warn");
                            break;
                        case 6:
                            sb.append("Error");
                            break;
                        case 7:
                            sb.append("Assert");
                            break;
                    }
                    
                    sb.append('\t');
                    sb.append(Thread.currentThread().getName());
                    sb.append('\t');
                    sb.append(tag);
                    sb.append('\t');
                    sb.append(msg);
                    
                    if (isDestination(0x02))
                    {
                        double time = 0;
                        boolean divider;
                        boolean header;
                        if (optAutoDivider)
                        {
                            time = Utils.getTimer();
                            // The first line of the process gets both a header and a divider.
                            // Later lines get a divider only after a gap of more than 300 seconds.
                            if (lastLogTime == 0)
                            {
                                divider = true;
                                header = true;
                            }
                            else if (time - lastLogTime > 300)
                            {
                                divider = true;
                                header = false;
                            }
                            else
                            {
                                divider = false;
                                header = false;
                            }
                        }
                        else
                        {
                            divider = false;
                            header = false;
                        }
                        
                        // Room is reserved for the timestamp and tab placed ahead of sb.
                        StringBuilder fileStringBuilder = new StringBuilder(26 + sb.length());
                        fileStringBuilder.append(Utils.getTimestamp())
                        .append('\t')
                        .append(sb);
                        
                        boolean fileSuccess = true;
                        
                        // On the first line the order is a blank line, the '#' row, the build and
                        // device line, the '#' row, another blank line from the divider block
                        // below, and then the entry. The first blank line is dropped if the file
                        // is new.
                        if (header)
                        {
                            if (divider)
                            {
                                fileSuccess &= appendLineToFile("");
                            }

                            String str = String.format("%s v%s %s build %s (%s), SDK %s, running on %s %s, %dx%d %ddpi [%b]",
                            									Utils.getProjectName(), 
                                                        Utils.getFullVersion(),
                                                        Utils.isDebug() ? "debug" : "release",
                                                        Utils.getBuildDate(), 
                                                        Utils.getBuildJobName(),
                                                        Utils.getBuildPlatform(), 
                                                        Utils.getDeviceModel(),
                                                        Utils.getDevice().getFirmwareVersion(), 
                                                        Utils.getDevice().getScreen().getScreenWidthInPixels(), 
                                                        Utils.getDevice().getScreen().getScreenHeightInPixels(), 
                                                        Utils.getDevice().getScreen().getScreenDensityDpi(), 
                                                        Utils.isDisplayResolutionSupported());
                            fileSuccess &= appendLineToFile(optHeaderLine);
                            fileSuccess &= appendLineToFile("# " + str);
                            fileSuccess &= appendLineToFile(optHeaderLine);
                        }
                        if (divider)
                        {
                            fileSuccess &= appendLineToFile("");
                        }
                        fileSuccess &= appendLineToFile(fileStringBuilder.toString());
                        
                        // The time is recorded even if the write failed, so a failed header is not
                        // retried on the next line.
                        if (optAutoDivider)
                        {
                            lastLogTime = time;
                        }
                        
                        // Any failed line, whether header, divider or entry, makes the call return
                        // 0.
                        success &= fileSuccess ? 1 : 0;
                    }
                    
                    if (isDestination(0x08)) //System.out
                    {
                        // The console streams get sb without the timestamp, header or divider
                        // lines.
                        System.out.println(sb);
                    }
                    
                    if (isDestination(0x10)) //System.err
                    {
                        System.err.println(sb);
                    }
                }
            }
            
        }
        
        return success;
    }

    //Simplified
    public static synchronized int printlnSimplified(int priority, String tag, String msg)
    {
        // Writes only to the simplified file, using short priority codes and a bracketed tag. It
        // uses its own lastLogTime_, so its header and divider follow the simplified file's timing
        // alone. Unlike println it does not wait for Utils initialization, and it returns 0 when
        // the 0x04 bit is off.
        if (AndroidLog.isLoggingEnabled() && isDestination(0x04))
        {
            if (tag.length() != 0)
            {
                if (tag.equals("-"))
                {
                    tag = "";
                }
            }

            boolean fileSuccess = true;

            StringBuilder sb = new StringBuilder();

            switch(priority)
            {
                case 2:
                    sb.append("[V]");
                    break;
                case 3:
                    sb.append("[D]");
                    break;
                case 4:
                    sb.append("[I]");
                    break;
                case 5:
                    sb.append("[W]");
                    break;
                case 6:
                    sb.append("[E]");
                    break;
                case 7:
                    sb.append("[A]");
                    break;
            }

            sb.append('\t');
            // A "-" tag, already emptied above, comes out as "[]".
            String tag2 = "[" + tag + "]";

            sb.append(tag2);
            sb.append('\t');
            sb.append(msg);

            double time = 0;
            boolean divider;
            boolean header;
            if (optAutoDivider)
            {
                time = Utils.getTimer();
                if (lastLogTime_ == 0)
                {
                    divider = true;
                    header = true;
                }
                else if (time - lastLogTime_ > 300)
                {
                    divider = true;
                    header = false;
                }
                else
                {
                    divider = false;
                    header = false;
                }
            }
            else
            {
                divider = false;
                header = false;
            }

            StringBuilder fileStringBuilder = new StringBuilder(26 + sb.length());
            fileStringBuilder.append(Utils.getTimestamp())
                    .append('\t')
                    .append(sb);


            if (header)
            {
                if (divider)
                {
                    fileSuccess &= appendLineToSimplifiedFile("");
                }

                String str = String.format("%s v%s %s build %s (%s), SDK %s, running on %s %s, %dx%d %ddpi [%b]",
                                                    Utils.getProjectName(),
                                                    Utils.getFullVersion(),
                                                    Utils.isDebug() ? "debug" : "release",
                                                    Utils.getBuildDate(), 
                                                    Utils.getBuildJobName(),
                                                    Utils.getBuildPlatform(), 
                                                    Utils.getDeviceModel(),
                                                    Utils.getDevice().getFirmwareVersion(), 
                                                    Utils.getDevice().getScreen().getScreenWidthInPixels(), 
                                                    Utils.getDevice().getScreen().getScreenHeightInPixels(), 
                                                    Utils.getDevice().getScreen().getScreenDensityDpi(), 
                                                    Utils.isDisplayResolutionSupported());
                fileSuccess &= appendLineToSimplifiedFile(optHeaderLine);
                fileSuccess &= appendLineToSimplifiedFile("# " + str);
                fileSuccess &= appendLineToSimplifiedFile(optHeaderLine);
            }
            if (divider)
            {
                fileSuccess &= appendLineToSimplifiedFile("");
            }
            fileSuccess &= appendLineToSimplifiedFile(fileStringBuilder.toString());

            if (optAutoDivider)
            {
                // The time is recorded even if the write failed, as in println.
                lastLogTime_ = time;
            }
            return (fileSuccess ? 1 : 0);
        }

        return 0;
    }


    /**
     * Runs "logcat -d -v threadtime -f <path>", which dumps the current log buffer to the system
     * file and exits. A nonzero linesAmount adds "-t N" to keep only the last N lines, so 500
     * appends " -t 500". The result is true only when logcat exits with code 0.
     */
    public static synchronized boolean saveSystemLog(int linesAmount)
    {
        AndroidLog.d("Log", "saveSystemLog() executing logcat");
        
        boolean success = false;
        String path = Log.getSystemFilePath();
        
        try {
            // Any previous dump is removed first. A failure to delete is ignored.
            new File(path).delete();
        } catch (Exception e) {
            ;   // Ignoring an exception
        }
        
        String str = "logcat -d -v threadtime -f " + path;
        
        if (linesAmount != 0)
            str += " -t " + linesAmount;
        
        Process process = null;
        
        try {
            process = Runtime.getRuntime().exec(str);
            
            if (process == null)
            {
                AndroidLog.e("Log", "Unable to get System log - exec failed");
            }
            else
            {
                // Blocks the calling thread, and with it every other synchronized logging method,
                // until logcat exits.
                int code = process.waitFor();
                if (code == 0)
                {
                    success = true;
                    long size = 0;
                    
                    try {
                        size = new File(path).length();
                    } catch (Exception e) {
                        ;   // Ignoring an exception
                    }
                    
                    AndroidLog.d("Log", "saveSystemLog() success, log size: " + size);
                }
                else
                {
                    AndroidLog.d("Log", "saveSystemLog() failed");
                }
            }
        } catch (Exception e)
        {
            AndroidLog.e("Log", "Unable to get System log", e);
        }
        finally
        {
            // The process is destroyed in every case, including after an exception from exec or
            // waitFor.
            if (process != null)
                process.destroy();
        }
        
        return success;
    }
    
    public static synchronized boolean saveSystemLog()
    {
        return saveSystemLog(0);
    }
    
    /**
     * Returns the file's text only after a successful dump and an empty string otherwise. A
     * linesAmount of 0 means the whole buffer.
     */
    public static synchronized String getSystemLogAsString(int linesAmount)
    {
        String content = "";
        if (saveSystemLog(linesAmount))
        {
            content = Utils.loadTextFile(Log.getSystemFilePath());
        }
        return content;
    }
    
    /**
     * Logged as an error.
     */
    public static int wtf(String tag, String msg)
    {
        return Log.e(tag, msg);
    }
    
    /**
     * Logged as an error.
     */
    public static int wtf(String tag, String msg, Throwable tr)
    {
        return Log.e(tag, msg, tr);
    }
    
    /**
     * Error level 6. A null tag becomes "null" and an empty one becomes the default tag, a null
     * message becomes "null", and the caller location is appended before println.
     */
    public static int e(String tag, String msg)
    {
        if (tag == null)
        {
            tag = "null";
        }
        else if (tag.length() == 0)
        {
            tag = "Bria";
        }
        
        if (msg == null)
        {
            msg = "null";
        }
        
        StringBuilder sb = new StringBuilder(msg);
        sb.append(getCallerStackStr(0));
        return println(6, tag, sb.toString());
    }
    
    /**
     * Uses the default tag. The message is normalized as in e(tag, msg).
     */
    public static int e(String msg)
    {
        if (msg == null)
        {
            msg = "null";
        }
        
        StringBuilder sb = new StringBuilder(msg);
        sb.append(getCallerStackStr(0));
        return println(6, "Bria", sb.toString());
    }
    
    /**
     * An empty message is replaced with "Exception". tr itself is printed by printStackTrace to
     * System.err, so its trace never reaches the log files.
     */
    public static int e(String tag, String msg, Throwable tr)
    {
        if (tag == null)
        {
            tag = "null";
        }
        else if (tag.length() == 0)
        {
            tag = "Bria";
        }
        
        if (msg == null)
        {
            msg = "null";
        }
        else if (msg.length() == 0)
        {
            msg = "Exception";
        }
        
        StringBuilder sb = new StringBuilder(msg);
        sb.append(getCallerStackStr(0));
        
        int i = println(6, tag, sb.toString());
        tr.printStackTrace();
        return i;
    }
    
    /**
     * Warn level 5, with the same tag and message normalization as e.
     */
    public static int w(String tag, String msg)
    {
        if (tag == null)
        {
            tag = "null";
        }
        else if (tag.length() == 0)
        {
            tag = "Bria";
        }
        
        if (msg == null)
        {
            msg = "null";
        }
        
        StringBuilder sb = new StringBuilder(msg);
        sb.append(getCallerStackStr(0));
        return println(5, tag, sb.toString());
    }
    
    public static int w(String msg)
    {
        if (msg == null)
        {
            msg = "null";
        }
        
        StringBuilder sb = new StringBuilder(msg);
        sb.append(getCallerStackStr(0));
        return println(5, "Bria", sb.toString());
    }
    
    /**
     * Same as e(tag, msg, tr) at warn level. The trace again goes only to System.err.
     */
    public static int w(String tag, String msg, Throwable tr)
    {
        if (tag == null)
        {
            tag = "null";
        }
        else if (tag.length() == 0)
        {
            tag = "Bria";
        }

        if (msg == null)
        {
            msg = "null";
        }
        else if (msg.length() == 0)
        {
            msg = "Exception";
        }
        
        StringBuilder sb = new StringBuilder(msg);
        sb.append(getCallerStackStr(0));
        
        int i = println(5, tag, sb.toString());
        tr.printStackTrace();
        return i;
    }
    
    /**
     * Info level 4, with the same normalization as e.
     */
    public static int i(String tag, String msg)
    {
        if (tag == null)
        {
            tag = "null";
        }
        else if (tag.length() == 0)
        {
            tag = "Bria";
        }

        if (msg == null)
        {
            msg = "null";
        }

        StringBuilder sb = new StringBuilder(msg);
        sb.append(getCallerStackStr(0));
        return println(4, tag, sb.toString());
    }
    
    public static int i(String msg)
    {
        if (msg == null)
        {
            msg = "null";
        }

        StringBuilder sb = new StringBuilder(msg);
        sb.append(getCallerStackStr(0));
        return println(4, "Bria", sb.toString());
    }
    
    /**
     * Info variant of e(tag, msg, tr), with the trace on System.err.
     */
    public static int i(String tag, String msg, Throwable tr)
    {
        if (tag == null)
        {
            tag = "null";
        }
        else if (tag.length() == 0)
        {
            tag = "Bria";
        }

        if (msg == null)
        {
            msg = "null";
        }
        else if (msg.length() == 0)
        {
            msg = "Exception";
        }
        
        StringBuilder sb = new StringBuilder(msg);
        sb.append(getCallerStackStr(0));
        
        int i = println(4, tag, sb.toString());
        tr.printStackTrace();
        return i;
    }
    
    /**
     * Debug level 3, with the same normalization as e.
     */
    public static int d(String tag, String msg)
    {
        if (tag == null)
        {
            tag = "null";
        }
        else if (tag.length() == 0)
        {
            tag = "Bria";
        }

        if (msg == null)
        {
            msg = "null";
        }

        StringBuilder sb = new StringBuilder(msg);
        sb.append(getCallerStackStr(0));
        return println(3, tag, sb.toString());
    }
    
    public static int d(String msg)
    {
        if (msg == null)
        {
            msg = "null";
        }

        StringBuilder sb = new StringBuilder(msg);
        sb.append(getCallerStackStr(0));
        return println(3, "Bria", sb.toString());
    }
    
    /**
     * Debug variant of e(tag, msg, tr), with the trace on System.err.
     */
    public static int d(String tag, String msg, Throwable tr)
    {
        if (tag == null)
        {
            tag = "null";
        }
        else if (tag.length() == 0)
        {
            tag = "Bria";
        }

        if (msg == null)
        {
            msg = "null";
        }
        else if (msg.length() == 0)
        {
            msg = "Exception";
        }
        
        StringBuilder sb = new StringBuilder(msg);
        sb.append(getCallerStackStr(0));
        
        int i = println(3, tag, sb.toString());
        tr.printStackTrace();
        return i;
    }
    
    /**
     * Verbose level 2. It is the only level with just this two-argument form.
     */
    public static int v(String tag, String msg)
    {
        if (tag == null)
        {
            tag = "null";
        }
        else if (tag.length() == 0)
        {
            tag = "Bria";
        }
        
        if (msg == null)
        {
            msg = "null";
        }

        StringBuilder sb = new StringBuilder(msg);
        sb.append(getCallerStackStr(0));
        return println(2, tag, sb.toString());
    }
    
    /**
     * Logs at error level only. Nothing is thrown, so the caller keeps running.
     */
    public static void fail(String tag, String msg)
    {
        Log.e(tag, msg);
    }
    
    public static void fail(String tag, String msg, Throwable tr)
    {
        Log.e(tag, msg, tr);
    }

    /**
     * A false expression logs "Assertion failed: " plus msg at error level and then returns
     * normally. A true expression logs nothing.
     */
    public static void assertTrue(boolean exp, String tag, String msg)
    {
        if(!exp)
        {
            fail(tag, "Assertion failed: " + msg);
        }
    }

    /**
     * The same message is logged whether obj is null or msg simply describes it, since msg is
     * passed through unchanged.
     */
    public static void assertNotNull(Object obj, String tag, String msg)
    {
        assertTrue(obj != null, tag, msg);
    }

    /**
     * Maps native levels onto Android priorities: 0 and 1 become 6, 2 becomes 5, 3 becomes 4, 4
     * becomes 3, and anything else, negatives included, becomes 2. For example, level 3 is logged
     * as Info. The message is sent under a fixed tag without a caller location.
     */
    public static void logNative(int level, String message)
    {
        if (message == null)
        {
            message = "null";
        }

        int priority;
        switch(level)
        {
            case 0:
            case 1:
                priority = 6;
                break;
            case 2:
                priority = 5;
                break;
            case 3:
                priority = 4;
                break;
            case 4:
                priority = 3;
                break;
            default:
                priority = 2;
                break;
        }

        // println runs whatever the simplified bit is, so native messages reach logcat and the
        // main file whenever those destinations are enabled.
        Log.println(priority, "BriaStack", message);

        //Simplified
        if (isDestination(0x04) && SimplifiedLogFilter.filterPasses(message))
        {
            // Only messages that pass SimplifiedLogFilter go to the simplified file, and they go
            // under the tag "Log".
            Log.printlnSimplified(priority, "Log", message);
        }
    }
    
    private static Log instance = new Log();
}
