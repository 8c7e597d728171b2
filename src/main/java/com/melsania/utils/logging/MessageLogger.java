package com.melsania.utils.logging;

import com.melsania.utils.serialisers.SafeSerialiser;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Responsible for logging a dump to file of request and response messages sent to
 * xRez
 */

public class MessageLogger
{

    private static final Logger logger = Logger.getLogger(MessageLogger.class);
    private static final boolean debug = logger.isDebugEnabled();

    /**
     * Created once; the path passed on the first getInstance call fixes root for the life of the
     * class.
     */
    private static volatile MessageLogger singleton = null;

    private String root;
    private final SafeSerialiser serialiser;

    /**
     * Singleton implementation of a message logger for logging to a file.
     */
    private MessageLogger(String path)
    {

        // Root always ends with a separator so getFile can append the source directly, e.g. path
        // "/srv/app" gives "/srv/app/logs/".
        root = path + File.separator + "logs" + File.separator;
        logger.debug("xRez MessageLogger using path " + root);

        serialiser = new SafeSerialiser();

        // Directory creation failures are not reported here; later writes log their own errors
        // instead.
        File file = new File(root);
        if (!file.exists())
        {
            file.mkdirs();
        }
        if (!file.exists())
        {
            file.mkdir();
        }
    }

    /**
     * Synchronized so concurrent first calls create a single instance; the path given by any later
     * call is ignored.
     */
    private static synchronized MessageLogger getInstanceSync(String path)
    {
        if (singleton == null)
            singleton = new MessageLogger(path);
        return singleton;
    }

    /**
     * Returns the single instance of MessageLogger
     * @param path used the first time this method is called to specify the path under which the logs folder will be kept
     * @return the single instance of MessageLogger
     */
    public static MessageLogger getInstance(String path)
    {
        // Once the instance exists, calls return it without taking the lock.
        if (singleton != null)
            return singleton;
        else
            return getInstanceSync(path);
    }

    /**
     * Logs the given message to the appropriate logging location
     * @param source indicates the source of the data, e.g. xml
     * @param tag indicates a grouping of the data
     * @param token identifier of the log message e.g. request_after
     * @param counter indicates the order of this message in relation to other grouped messages,
     *          or -1 if no counter information is available
     * @param dataFormat the format of the data, e.g. HTML, XML or TEXT
     * @param document the content of the message
     */
    public void log(String source, String tag, String token, int counter, String dataFormat, String document)
    {
        // String content is written as-is, with no obscuring rules applied.
        save(getFile(source, tag, token, counter, dataFormat), document);
    }

    /**
     * Logs the given message to the appropriate logging location
     * @param source indicates the source of the data, e.g. xml
     * @param tag indicates a grouping of the data
     * @param token identifier of the log message, e.g. response_after
     * @param counter indicates the order of this message in relation to other grouped messages,
     *          or -1 if no counter information is available
     * @param dataFormat the format of the data, e.g. HTML, XML or TEXT
     * @param document the content of the message
     */
    public void log(String source, String tag, String token, int counter, String dataFormat, Document document)
    {
        save(getFile(source, tag, token, counter, dataFormat), document);
    }

    /**
     * Logs the given message to the appropriate loation
     * @param source indicates the source of the data, e.g. xml
     * @param tag indicates a grouping of the data
     * @param token identifier of the log message e.g. response_after
     * @param counter indicates the order of this message in relation to other grouped messages,
     *      or -1 if no counter information is available
     * @param dataFormat the format of the data, e.g. HTML or XML
     * @param node usually an instance of an Element Node
     */
    public void log(String source, String tag, String token, int counter, String dataFormat, Node node)
    {
        save(getFile(source, tag, token, counter, dataFormat), node);
    }

    private File getFile(String source, String tag, String token, int count, String dataFormat)
    {
        return getFile(source, tag, token, count, -1, dataFormat);
    }

    /**
     * Builds root/source/tag/token[_index][_count].ext, e.g. source "xml", tag "T1", token
     * "request_after_", count 2, format "HTML" gives "xml/T1/request_after__2.txt".
     */
    private File getFile(String source, String tag, String token, int count, int index, String dataFormat)
    {

        StringBuffer path = new StringBuffer();

        path.append(this.root);
        path.append(source);
        path.append(java.io.File.separator);
        path.append(tag);
        path.append(java.io.File.separator);
        // Only a single leading underscore is dropped.
        if (token.startsWith("_"))
        {
            path.append(token.replaceFirst("_", ""));
        }
        else
        {
            path.append(token);
        }
        if (index > -1)
        {
            path.append('_').append(index);
        }
        // A count of 0 or -1 adds no counter segment.
        if (count > 0)
        {
            path.append('_').append(count);
        }
        path.append(".");
        // Format names match exactly and case-sensitively; any other format, e.g. "xml", gets
        // ".txt".
        if (dataFormat.equals("XML"))
        {
            path.append("xml");
        }
        else if (dataFormat.equals("HTML"))
        {
            // These checks use the token as passed in, before any leading underscore is removed.
            if (token.equals("request_after_"))
                path.append("txt");
            else if (token.equals("response_before_"))
                path.append("html");
            else
                path.append("xml");
        }
        else
        {
            path.append("txt");
        }

        String filename = path.toString();
        File file = new File(filename);

        // canWrite is false while the file does not exist, so the source/tag directories are
        // created before the first write; the lock keeps concurrent callers from creating them at
        // the same time.
        if (!file.canWrite())
        {
            synchronized (this)
            {
                if (!file.canWrite())
                {

                    StringBuffer buf = new StringBuffer();
                    buf.append(root);
                    buf.append(source);
                    buf.append(File.separator);
                    buf.append(tag);
                    File path2 = new File(buf.toString());
                    path2.mkdirs();
                }
            }
        }

        return file;
    }

    /**
     * Writes the text directly instead of through the serialiser, hence the warning on every call;
     * an existing file is overwritten and "\n\r" is appended.
     */
    private void save(File file, String document)
    {
        FileOutputStream ostr = null;
        try
        {
            logger.warn("Unsafe xRez Serialiser invoked. This should never happen.");
            ostr = new FileOutputStream(file);
            OutputStreamWriter writer = new OutputStreamWriter(ostr, "utf-8");
            BufferedWriter out = new BufferedWriter(writer);

            out.write(document);
            out.write("\n\r");
            out.flush();
            out.close();
        }
        catch (Exception e)
        {
            // Errors are logged rather than thrown, so a failed dump never interrupts the caller.
            StringBuffer buf = new StringBuffer();
            buf.append("Error writing message to file: ");
            buf.append(file.getPath());
            buf.append(", error: ");
            buf.append(e.getMessage());
            logger.error(buf.toString());
        }
        finally
        {
            if (ostr != null) try { ostr.close(); } catch (IOException e) { }
        }
    }

    /**
     * Overwrites any existing file with the node serialised by SafeSerialiser.
     */
    private void save(File file, Node node)
    {
        OutputStream ostr = null;
        try
        {
            ostr = new FileOutputStream(file);
            OutputStream bostr = new BufferedOutputStream(ostr);
            serialiser.serialise(node, bostr);
            bostr.close();
        }
        catch (Exception e)
        {
            StringBuffer buf = new StringBuffer();
            buf.append("Error writing message to file: ");
            buf.append(file.getPath());
            buf.append(", error: ");
            buf.append(e.getMessage());
            logger.error(buf.toString());
        }
        finally
        {
            if (ostr != null) try { ostr.close(); } catch (IOException e) { }
        }
    }
}
