/*
 * Static helpers for the SpinX servlets: a loopback host test, a media extension filter, several
 * string escapers, date formatting and console tracing. encode4attrValue and encode4attrName first
 * strip or replace characters and then pass the result to encode, whose entity check keeps the
 * &quot; and &apos; they inserted from being escaped a second time.
 */
package spinX;

import java.text.FieldPosition;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Utility functions for SpinX
 */
public class SpinUtils {
  static final String XMLTAG = "<?xml version='1.0'?>";

  static boolean isLocalhost(String host) {
    // Only "localhost" is compared case-insensitively, and the IPv6 loopback matches only in the
    // bracketed, uncompressed form, so "[::1]" returns false.
    return host.compareToIgnoreCase("localhost") == 0 || host.equals("127.0.0.1") || host.equals("[0:0:0:0:0:0:0:1]");
  }

  static boolean isValid(String z) {
    return ((z != null) && (z.length() > 0));
  }

  /** accept only Extension of File of Stream
   *  comprising wanted content-types.
   */
  static boolean acceptExtension(String e) {
    // Matching finds the substring anywhere rather than at the end, so "clip.mp4?x=1" and
    // "a.mov.txt" are both accepted, and ".rm" also matches ".rmvb".
    if (e.indexOf(".")==-1) return false;
    if (e.indexOf(".mov")>-1) return true;    //      quicktime
    if (e.indexOf(".mp4")>-1) return true;    //      mpeg-4
    if (e.indexOf(".m4v")>-1) return true;    // mp4  mpeg-4 iTunes
    if (e.indexOf(".m4a")>-1) return true;    //      mpeg-4 audio iTunes
    if (e.indexOf(".qt")>-1) return true;     // mov  quicktime
    if (e.indexOf(".smil")>-1) return true;   //      smil
    if (e.indexOf(".wmv")>-1) return true;    //      windows media
    if (e.indexOf(".avi")>-1) return true;    //      ms windows
    if (e.indexOf(".mpg")>-1) return true;    //      mpeg1
    if (e.indexOf(".mpeg")>-1) return true;   //      mpeg1
    if (e.indexOf(".mp3")>-1) return true;    //      mpeg1-audio
    if (e.indexOf(".wav")>-1) return true;    //      wav
    if (e.indexOf(".aiff")>-1) return true;   //      aiff
    if (e.indexOf(".aif")>-1) return true;    // aif  aiff
    if (e.indexOf(".aac")>-1) return true;    //      aac
    if (e.indexOf(".swf")>-1) return true;    //      shockwave
    if (e.indexOf(".flv")>-1) return true;    //      flash
    if (e.indexOf(".ram")>-1) return true;    //      realplayer smil-content
    if (e.indexOf(".rm")>-1) return true;     //      realmedia
    if (e.indexOf(".3gp")>-1) return true;    //      3GPP  mobiles
    if (e.indexOf(".3gpp2")>-1) return true;  //      3GPP2 mobiles
    if (e.indexOf(".3g2")>-1) return true;    //      3GPP2 mobiles
    if (e.indexOf(".xvid")>-1) return true;    //      xvid  video/mpeg4 (AVI)
    if (e.indexOf(".qtz")>-1) return true;
    if (e.indexOf(".asx")>-1) return true;
    return false;
  }

  /**
   * Null becomes empty, quotes become &quot; and line breaks become spaces; & and < pass through
   * unchanged.
   */
  static String encode4spin(String s) {
    if ( s==null ) return "";
    return s.replaceAll("\"","&quot;")
      .replaceAll("\n"," ")
      .replaceAll("\r"," ");
  }

  static String encode4attrValue(String s) {
    if ( s==null ) return "";
    // Quotes become entities before encode runs, and encode keeps the ampersand of an existing
    // entity, so a"b ends as a&quot;b and not a&amp;quot;b. Line breaks are dropped here, not
    // turned into spaces.
    return encode(s.replaceAll("\"","&quot;")
	    .replaceAll("'","&apos;")
      .replaceAll("\n","")
      .replaceAll("\r",""));
  }

  static String encode4js(String s) {
    if ( s==null ) return "";
    return s.replaceAll("\"","&quot;")
      .replaceAll("\n"," ")
      .replaceAll("\r"," ");
  }

  static String encode4attrName(String s) {
    // Spaces are removed before line breaks are replaced, so the new spaces survive: "a b\nc"
    // gives "ab c".
    return encode(s.replaceAll(" ","")
      .replaceAll("\n"," ")
      .replaceAll("\r"," "));
  }

  static String encode(String s) {
    if (s == null || s.length()==0) return "";
    StringBuffer sb = new StringBuffer(s.length());
    int length = s.length();
    for (int i=0; i<length; i++) {
      char c = s.charAt(i);
      if (c=='"') {
        sb.append("&quot;");
      } else if (c=='\'') {
        sb.append("&apos;");
      } else if (c=='&') {
        // Only these five named entities count, so an existing "&#233;" becomes "&amp;#233;".
        if (isXMLEntity(s, i)) sb.append(c);
        else sb.append("&amp;");
      } else if (c=='<') {
        sb.append("&lt;");
      } else if (c=='>') {
        sb.append("&gt;");
      } else if (((int)c & 0xffff) < 160) {
        sb.append(c);
      } else {
        // a character reference, whatever the writer's encoding
        int cp = s.codePointAt(i);
        // Code points from 160 up become decimal references, so é gives "&#233;". U+1F600 is
        // written once as "&#128512;", and the index then skips its low surrogate.
        sb.append("&#").append(cp).append(';');
        i += Character.charCount(cp) - 1;
      }
    }
    return sb.toString();
  }

  static boolean isXMLEntity(String s, int i) {
    return s.startsWith("&amp;",i) ||
      s.startsWith("&quot;",i) ||
      s.startsWith("&apos;",i) ||
      s.startsWith("&lt;",i) ||
      s.startsWith("&gt;",i);
  }


  static String date2str(Date date) {
    if (date==null) return "";
    // A new formatter is made on each call because SimpleDateFormat is not thread-safe. Day and
    // month names follow the JVM's default locale, and the time zone is the default one.
    SimpleDateFormat formatter = new SimpleDateFormat ("EEE, d MMM yyyy HH:mm:ss Z");
    StringBuffer str = new StringBuffer();
    formatter.format(date, str, new FieldPosition(0));
    return str.toString();
  }

  static void trace(String txt) {
    System.out.println("*** SpinX *** "+txt);
  }
}
