/*
 * Tests masking of logged XML by the serialisers, MessageLogger's file dumps and Log4JLogger.
 * RuleSerialiser takes its masking rules from the file named in the static rulesFile, which each
 * test sets before serialising. The rule tests check each kind of rule against one message, that
 * the original document is left untouched, and that a missing rules file falls back to
 * SafeSerialiser's output. The Log4J test captures events in an in-memory appender to check levels
 * and once-per-interval throttling, and resets the logger's static state afterwards.
 */
package com.melsania.utils.logging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.melsania.utils.DOMUtilities;
import com.melsania.utils.Log4JLogger;
import com.melsania.utils.serialisers.SafeSerialiser;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;

public class LoggingTest {

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Static because getFileName reads it; a test must set it before building a RuleSerialiser.
     */
    static String rulesFile;

    /** The caller's serialiser: it names its rules file. */
    static class RuleSerialiser extends SerialiserBase {
        protected String getFileName() {
            return rulesFile;
        }
    }

    /**
     * The message has one element or attribute for each rule below.
     */
    private static final String MESSAGE = "<Req><Card No=\"4111111111111111\">x</Card><Pin>1234</Pin>"
            + "<Name>John Smith</Name><Note>card=5500000000000004;ok</Note><Code>ABCDEFG</Code><Drop>gone</Drop>"
            + "<Ref Pan=\"ABCDEFGH\"/></Req>";

    @Test
    public void rulesMaskACopyOfTheMessage() throws Exception {
        File rules = tmp.newFile("rules.xml");
        FileWriter out = new FileWriter(rules);
        // IndexFrom masks from that index on: "John Smith" from index 5 becomes five stars after
        // "John ". With IndexTo as well, the end is exclusive: "ABCDEFG" from 2 to 5 masks "CDE",
        // giving "AB***FG".
        out.write("<LoggingConfig>"
                + "<Rule Attribute=\"No\" Element=\"Card\"/>"
                + "<Rule Attribute=\"Pan\"/>"
                + "<Rule Element=\"Pin\"/>"
                + "<Rule XPath=\"/Req/Name\" IndexFrom=\"5\"/>"
                + "<Rule Element=\"Note\" AfterToken=\"=\" BeforeToken=\";\"/>"
                + "<Rule Element=\"Code\" IndexFrom=\"2\" IndexTo=\"5\"/>"
                + "<Rule Element=\"Drop\" Mode=\"Delete\"/>"
                + "</LoggingConfig>");
        out.close();
        rulesFile = rules.getPath();
        Document doc = DOMUtilities.parse(MESSAGE);
        String masked = new RuleSerialiser().serialise(doc);

        assertTrue(masked, masked.contains("<Card No=\"************1111\">x</Card>"));
        assertTrue(masked, masked.contains("<Pin>****</Pin>"));
        assertTrue(masked, masked.contains("<Name>John *****</Name>"));
        assertTrue(masked, masked.contains("<Note>card=************0004;ok</Note>"));
        assertTrue(masked, masked.contains("<Code>AB***FG</Code>"));
        assertTrue(masked, masked.contains("<Drop/>"));
        assertTrue(masked, masked.contains("<Ref Pan=\"********\"/>"));
        // The masking works on a copy: the parsed document still serialises to the unmasked
        // message.
        assertEquals(MESSAGE, DOMUtilities.serialise(doc));

        rulesFile = new File(tmp.getRoot(), "missing.xml").getPath();
        // With no rules file the output ends with what SafeSerialiser writes for the same
        // document.
        assertTrue(new RuleSerialiser().serialise(doc).endsWith(new SafeSerialiser().serialise(doc)));
    }

    @Test
    public void theBeforeTokenIsSoughtAfterTheAfterToken() throws Exception {
        File rules = tmp.newFile("memo.xml");
        FileWriter out = new FileWriter(rules);
        out.write("<LoggingConfig><Rule Element=\"memo\" AfterToken=\"pin=\" BeforeToken=\";\"/></LoggingConfig>");
        out.close();
        rulesFile = rules.getPath();
        // The first ";" comes before "pin=", so masking stops only at the ";" that follows the
        // AfterToken, hiding 9876 and nothing else.
        String masked = new RuleSerialiser().serialise(DOMUtilities.parse("<memo>user=ann;pin=9876;ok</memo>"));
        assertTrue(masked, masked.contains("<memo>user=ann;pin=****;ok</memo>"));
    }

    @Test
    public void messageLoggerDumpsTheXml() throws Exception {
        MessageLogger logger = MessageLogger.getInstance(tmp.getRoot().getPath());
        logger.log("xml", "T1", "request_after_", 2, "XML", DOMUtilities.parse("<a><cc>4111111111111111</cc></a>"));
        // The dump path is built from the log root, the category, the id, and the prefix joined to
        // the number by "_".
        File dump = new File(tmp.getRoot(), "logs/xml/T1/request_after__2.xml");
        String text = new String(Files.readAllBytes(dump.toPath()), "UTF-8");
        assertTrue(text, text.contains("<cc>************1111</cc>"));
    }

    @Test
    public void log4jLoggerWritesAtTheThreadsLevel() throws Exception {
        final List<String> lines = new ArrayList<String>();
        // Used only as a filter: the appender keeps the events that this logger's trigger check
        // accepts.
        final Log4JLogger evaluator = new Log4JLogger();
        AppenderSkeleton appender = new AppenderSkeleton() {
            protected void append(LoggingEvent event) {
                if (evaluator.isTriggeringEvent(event))
                    lines.add(event.getLevel() + " " + event.getRenderedMessage());
            }
            public void close() {
            }
            public boolean requiresLayout() {
                return false;
            }
        };
        Logger log = Logger.getLogger("test.log4j");
        log.addAppender(appender);
        // ALL lets every event reach the appender, so only the trigger check decides what is
        // recorded.
        log.setLevel(Level.ALL);
        try {
            Log4JLogger.setLevel("WARN");
            Log4JLogger.writeToLog("test.log4j", "plain");
            Log4JLogger.setSerialiser(new SafeSerialiser());
            Log4JLogger.writeToLog("test.log4j", DOMUtilities.parse("<a>4111111111111111</a>"));
            Log4JLogger.writeToLogOnceEveryNSeconds("test.log4j", "id", 60, "once");
            // A repeat with the same id within 60 seconds is dropped, leaving one "once" line.
            Log4JLogger.writeToLogOnceEveryNSeconds("test.log4j", "id", 60, "once");
            Log4JLogger.startMessage();
            Log4JLogger.addToMessage("n=");
            Log4JLogger.addToMessage(1.5);
            Log4JLogger.addToKey("k");
            Log4JLogger.logMessage("test.log4j", 60);
            Log4JLogger.logMessage("test.log4j", 60);
            // The second logMessage with an interval is throttled like the repeat above, while the
            // call without one logs again, giving two INFO lines.
            Log4JLogger.logMessage("test.log4j");
        }
        finally {
            // Clears the static serialiser, level and message state so other tests see the
            // defaults.
            Log4JLogger.setSerialiser(null);
            Log4JLogger.clear();
            log.removeAppender(appender);
        }
        assertEquals("WARN plain", lines.get(0));
        // The document is written through the serialiser set above, so it starts with CR LF and
        // the card number is masked.
        assertEquals("WARN \r\n<a>************1111</a>", lines.get(1));
        assertEquals("WARN once", lines.get(2));
        assertEquals("INFO n=1.5", lines.get(3));
        assertEquals("INFO n=1.5", lines.get(4));
        assertEquals(5, lines.size());
    }
}
