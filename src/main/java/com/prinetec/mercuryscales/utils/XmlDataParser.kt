package com.prinetec.mercuryscales.utils

import android.content.Context
import android.util.Xml
import android.view.InflateException
import java.io.File
import java.io.FileInputStream
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserFactory

class XmlDataParser(private val xml_file_name : String, private val ctx: Context)
{
    fun parseFile()
    {
        val factory = XmlPullParserFactory.newInstance()
        factory.isNamespaceAware = true
        val parser = factory.newPullParser()

        val xml_file = File(ctx.cacheDir, xml_file_name)
        // FileInputStream throws FileNotFoundException if the file is missing from the cache
        // directory.
        FileInputStream(xml_file).use { parser.setInput(it, null) }
    }

    // Skips to the first start tag unless the parser is on one, then recursively walks nested
    // elements until the end tag at the current depth or the end of the document
    fun rDataParse(parser: XmlPullParser)
    {
        // The starting depth marks where this element's own end tag will be.
        val depth = parser.depth
        Xml.asAttributeSet(parser)

        var type = parser.eventType
        // Hitting the end of the document first throws InflateException.
        while(type != XmlPullParser.START_TAG && type != XmlPullParser.END_DOCUMENT)
            type = parser.next()
        if (type != XmlPullParser.START_TAG)
            throw InflateException(parser.positionDescription.toString() + ": No start tag found!")

        while(true)
        {
            var next = parser.next()
            // The loop stops when an end tag returns to the starting depth, or when
            // the document ends.
            if (next == XmlPullParser.END_TAG && parser.depth <= depth || next == XmlPullParser.END_DOCUMENT)
                break
            if (next == XmlPullParser.START_TAG)
                rDataParse(parser)
        }
    }
}
