/*
 * Checks the element model: a map holding every element type must come back equal from the EES
 * binary encoding and from the markup serialization, and must print as an indented tree. Smaller
 * tests cover list renaming, externalize, string-to-number conversion, compressed binaries and a
 * corrupted EES size. everyType and assertSame are shared by the round-trip test.
 */
package com.dranotia.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

/**
 * The element model as the protocols carry it, and the rules it rests on.
 */
public class ElementModelTest
{
    /** A map key that neither ASCII nor markup carries as it stands. */
    private static final String KEY = "Gr\u00f6\u00dfe <&\"'>";

    /**
     * Seven list children cover string, integer, double, boolean, null, raw binary and compressed
     * binary; the map adds a nested map and KEY so escaping and non-ASCII keys are covered too.
     */
    private static MapElem everyType()
    {
        ListElem list = new ListElem();
        list.add("text <&> 'quoted'").add(42).add(new DoubleElem(2.5)).add(true).add(null);
        list.add(new BinaryElem(new byte[] { 0, 1, (byte) 0xff }));
        list.add(new CompressedBinaryElem("compress me, compress me, compress me".getBytes()));
        return new MapElem().add("list", list).add("name", "scan").add("count", 3)
            .add("nested", new MapElem().add("on", false)).add(KEY, "key");
    }

    /**
     * isDataEqual compares the whole tree; the checks after it read each child by type, so a
     * failure names the value that came back wrong.
     */
    private static void assertSame(MapElem expected, Element actual)
    {
        assertTrue(actual instanceof MapElem);
        assertTrue(expected.isDataEqual(actual));
        ListElem list = (ListElem) actual.getChild("list");
        assertEquals(7, list.getNumChildren());
        assertEquals("text <&> 'quoted'", list.getChild(0).stringValue());
        assertEquals(42, list.getChild(1).intValue());
        assertEquals(2.5, list.getChild(2).numberValue().doubleValue(), 0);
        assertTrue(list.getChild(3).booleanValue());
        assertTrue(list.getChild(4) instanceof NullElem);
        assertArrayEquals(new byte[] { 0, 1, (byte) 0xff }, list.getChild(5).binaryValue());
        assertEquals("compress me, compress me, compress me", new String(list.getChild(6).binaryValue()));
        assertFalse(actual.getChild("nested").getChild("on").booleanValue());
        assertEquals("key", actual.getChild(KEY).stringValue());
    }

    @Test
    public void everyTypeComesBackFromEesAndFromMarkup()
    {
        MapElem map = everyType();

        EESVisitor visitor = new EESVisitor();
        map.accept(visitor);
        // EES round trip: the visitor's byte array is parsed straight back into elements.
        assertSame(map, new EESParser().parse(visitor.getResult()));

        // serialize yields only the map's markup, so it is wrapped in a method element and that
        // element's first child is decoded.
        MarkupNode markup = new MarkupNode("<method>" + map.serialize() + "</method>");
        assertSame(map, Element.deSerialize(markup.getChild(0)));

        // print indents four spaces per level: map keys at four, entries of the list at eight.
        String tree = map.print("Result");
        assertTrue(tree, tree.startsWith("Result: <Map>\n"));
        assertTrue(tree, tree.contains("\n    name: StringElem: scan"));
        assertTrue(tree, tree.contains("\n        1: IntegerElem: 42"));
    }

    @Test
    public void listRenamesItsChildrenOnInsertAndRemove()
    {
        ListElem list = new ListElem();
        list.addChild(0, new MapElem());
        list.addChild(1, new MapElem());
        MapElem inserted = new MapElem();
        // addChild(element, index) inserts; children after it are renamed by position, so the old
        // child at 1 becomes "2".
        list.addChild(inserted, 1);
        Element last = list.getChild(2);
        assertEquals("1", inserted.getName());
        assertEquals("2", last.getName());

        // Removing index 0 shifts both down: inserted becomes "0", last becomes "1", and the
        // removed child's name is cleared to "".
        list.removeChild(0);
        assertEquals("0", inserted.getName());
        assertEquals("1", last.getName());
        assertEquals("", list.removeChild(0).getName());
        try
        {
            list.removeChild(5);
            fail("removed a child that is not there");
        }
        catch (NoSuchElementException expected) { }
    }

    @Test
    public void externalizeLeavesOutInternalNames()
    {
        MapElem map = new MapElem().add("shown", 1).add("_internal", 2);
        // Keys that start with an underscore are left out of the externalized copy.
        MapElem external = (MapElem) map.externalize(null);
        assertTrue(external.hasChild("shown"));
        assertFalse(external.hasChild("_internal"));
    }

    @Test
    public void stringNumberValueReadsItsPrefixes()
    {
        // A 0x or # prefix reads hex and a leading 0 reads octal, all as Long: 0x1F is 31, #ff is
        // 255, 017 is 15.
        assertEquals(31L, new StringElem("0x1F").numberValue());
        assertEquals(255L, new StringElem("#ff").numberValue());
        assertEquals(15L, new StringElem("017").numberValue());
        // "08" comes back as the Double 8.0 rather than a Long, and "yes" as 1.0.
        assertEquals(8.0, new StringElem("08").numberValue());
        assertEquals(1.0, new StringElem("yes").numberValue());
        try
        {
            new StringElem("maybe").numberValue();
            fail("converted text that is no number");
        }
        catch (ValueConversionException expected) { }
    }

    @Test
    public void compressedBinaryComparesAndShowsItsBytes()
    {
        CompressedBinaryElem compressed = new CompressedBinaryElem("ab".getBytes());
        assertFalse(compressed.equals(new DoubleElem(1.0)));
        assertTrue(compressed.equals(new CompressedBinaryElem("ab".getBytes())));
        // getRepresentation shows the uncompressed bytes as a quoted string.
        assertEquals("\"ab\"", compressed.getRepresentation());
    }

    @Test
    public void compressedInflateStopsAtTheDeclaredSize()
    {
        // Ten thousand zero bytes compress to a short input for the size checks.
        byte[] data = new byte[10000];
        byte[] compressed = new CompressedBinaryElem(data).compressedBinaryValue();
        // A declared size of 100 caps inflation at 100 bytes, while a declared 20000, above the
        // real length, still yields only the 10000 bytes present.
        assertEquals(100, new CompressedBinaryElem(compressed, 100).binaryLength());
        assertEquals(10000, new CompressedBinaryElem(compressed, 20000).binaryLength());
    }

    @Test
    public void eesParserRefusesASizePastTheBuffer()
    {
        EESVisitor visitor = new EESVisitor();
        new StringElem("short").accept(visitor);
        byte[] data = visitor.getResult();
        // Overwriting byte 5 of the encoded string makes the parser read a size of 100, past the
        // end of this short buffer, which it must refuse.
        data[5] = 100;
        try
        {
            new EESParser().parse(data);
            fail("parsed past the end of the buffer");
        }
        catch (ObjectStoreException expected)
        {
            assertEquals("EESParser : invalid element size 100", expected.getMessage());
        }
    }
}
