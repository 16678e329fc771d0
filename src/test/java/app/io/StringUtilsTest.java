package app.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import app.job.AppLog;

public class StringUtilsTest {

    @Test
    public void tokenizerReadsUpToEachDelimiterAndMarksAMissingOne() {
        StringUtils.Tokenizer t = new StringUtils.Tokenizer("a|bb||c");
        assertEquals("a", t.nextToken("|"));
        assertEquals("bb", t.readUntil("|"));
        assertEquals("", t.nextToken("|"));
        assertEquals("c", t.nextToken("|"));
        assertEquals(-1, t.position);
        assertTrue(t.isFinished());
        assertEquals("", t.nextToken("|"));
    }

    @Test
    public void numbersFallBackToTheirDefault() {
        assertEquals(42, StringUtils.parseInt(" 42 ", -1));
        assertEquals(-1, StringUtils.parseInt("4x", -1));
        assertEquals(-1, StringUtils.parseIntOrDefault(null, -1));
    }

    @Test
    public void parsersBuiltOnTheTokenizer() {
        assertEquals("v", TagParser.getNestedValue("<a><b>v</b></a>", "<b>", "</b>", "def"));
        assertEquals("def", TagParser.getNestedValue("<a></a>", "<b>", "</b>", "def"));
        String info = ImageUrlUtils.withImageIndex(ImageUrlUtils.withSerIdAndNumId(null, 12, 345), 3);
        assertEquals(new AppLog.ElementId(12, 345), ImageUrlUtils.parseIds(info));
        assertEquals(3, ImageUrlUtils.parseImageIndex(info));
    }
}
