package appmain;

import java.io.DataInputStream;
import java.io.InputStream;

/**
 * A minimal XML DOM tree node.
 *
 * Each node is either an element ({@code <tag attr="...">...</tag>}),
 * a text node, or an empty node. Processing instructions, comments
 * ({@code <!-- ... -->}) and other {@code <! ...>} declarations are stripped
 * before parsing; entity sequences such as {@code &lt;} are decoded on read.
 *
 * Construct a node from an XML string, a pre-tokenised array (used
 * internally) or by reading a UTF-16 resource file.
 */
class XmlNode {

    /** Lexer result for a non-markup token (text). */
    private static final int NODE_KIND_TEXT = 2;
    /** Lexer result for an element token. */
    private static final int NODE_KIND_ELEMENT = 1;
    /** Default-constructed node before any token is parsed. */
    private static final int NODE_KIND_NONE = 0;

    /** XML entity replacer pairs (escape). Used by {@link #escape(String)}. */
    private static final String[] SPECIAL_CHARS = {
            "&lt;", "<", "&gt;", ">", "&quot;", "\"", "&apos;", "'", "&amp;", "&"
    };

    /** Token list shared by all nodes built from the same source. */
    public String[] tokens;
    /** Index of the last token belonging to this element. */
    private int tokenIndexEnd;
    /** Tag name. For text nodes set to an empty string. */
    public String tagName;
    /** Token index of this node inside the token list. */
    private int tokenIndex;
    /** One of {@link #NODE_KIND_NONE}/{@link #NODE_KIND_ELEMENT}/{@link #NODE_KIND_TEXT}. */
    public int kind;
    /** Decoded attribute names (parallel to {@link #attrValues}). */
    public String[] attrNames;
    /** Decoded attribute values (parallel to {@link #attrNames}). */
    public String[] attrValues;
    /** Direct child nodes, or {@code null} for leaves. */
    public XmlNode[] children;
    /** Parent node, or {@code null} for the document root. */
    public XmlNode parent;
    /** Decoded text payload when {@link #kind} is {@link #NODE_KIND_TEXT}. */
    public String text;
    /** Scan position shared by {@link #seek} and {@link #skipElement}. */
    static int cursor;

    /** Create an empty/uninitialised node. */
    XmlNode() {
        reset();
    }

    /** Create a node by parsing the supplied XML string. */
    XmlNode(String src) {
        reset();
        // A null parent makes this node the document root.
        parse((XmlNode) null, src);
    }

    /** Create a node and initialise it from a pre-tokenised list. */
    XmlNode(XmlNode parent, String[] token_ary, int idx) {
        reset();
        build(parent, token_ary, idx);
    }

    /**
     * Create a node by reading and parsing an XML resource file. The file is
     * decoded as UTF-16LE if it starts with FF FE, otherwise as UTF-16BE,
     * with carriage returns skipped.
     */
    XmlNode(Class sys, String resPath) throws Exception {
        reset();
        parse((XmlNode) null, readResource(sys, resPath));
        System.gc();
    }

    /** Reset every field so the node can be reused. */
    public void reset() {
        tagName = "";
        text = "";
        kind = NODE_KIND_NONE;
        parent = null;
        attrNames = null;
        attrValues = null;
        children = null;
        tokens = null;
        tokenIndex = 0;
        tokenIndexEnd = 0;
    }

    /** Parse a string into a token array, then build the tree. */
    public void parse(XmlNode parent, String src) {
        // Fixed capacity: a source with more than 256 non-empty tokens throws
        // ArrayIndexOutOfBoundsException.
        tokens = new String[256];
        int idx2 = 0;
        int idx = 0;
        src = removeBetween(src, "<?", "?>");
        // Comments are removed before the generic <! pass; otherwise a > inside a comment would
        // end that removal early and leave the rest of the comment as text.
        src = removeBetween(src, "<!--", "-->");
        src = removeBetween(src, "<!", ">").trim();
        // Each pass takes either one markup token, from < through >, or one run of text up to the
        // next <. Example: <a>hi</a> yields <a>, hi and </a>.
        while (true) {
            int next = findNextTag(src, idx);
            tokens[idx2] = src.substring(idx, next).trim();
            // Whitespace-only text between tags is dropped, so indentation never becomes a text
            // node.
            if (tokens[idx2].length() != 0) {
                ++idx2;
            }
            if (next == src.length()) {
                break;
            }
            idx = next;
        }
        // The root is the first token; anything after its closing tag is not part of the tree.
        build(parent, null, 0);
        tokens = null;
    }

    /** Build the tree from the token array, recursively configuring children. */
    private void build(XmlNode parent, String[] token_array, int idx) {
        // At most 256 direct children fit.
        int[] pos_ary = new int[256];
        this.parent = parent;
        if (token_array != null) {
            this.tokens = token_array;
        }
        this.tokenIndex = idx;
        // For a text or self-closing token this is the token's own index, so the child loop below
        // never runs.
        this.tokenIndexEnd = seek(this.tokens, idx);
        // Closing and self-closing marks are stripped here; an empty name means the token is text.
        this.tagName = stripSlashes(tagNameOf(this.tokens[this.tokenIndex]));
        if (this.tagName.length() == 0) {
            this.kind = NODE_KIND_TEXT;
            // text node
            this.text = escape(this.tokens[this.tokenIndex]);
            return;
        }
        this.kind = NODE_KIND_ELEMENT;
        // tag node
        this.parseAttributes(this.tokens[this.tokenIndex]);
        // The start token is dropped once its attributes are read. This works because the loop
        // below collects every sibling position before any child is built, and seek would fail on
        // a null token.
        this.tokens[this.tokenIndex] = null;
        int i = 0;
        int pos = this.tokenIndex + 1;
        // Children are the tokens strictly between the start tag and tokenIndexEnd, the closing
        // tag; each step jumps over a whole child subtree.
        while (pos < this.tokenIndexEnd) {
            pos_ary[i] = pos;
            pos = seek(this.tokens, pos) + 1;
            ++i;
        }
        // An element without children keeps children null, not an empty array.
        if (i > 0) {
            this.children = new XmlNode[i];
        }
        for (int j = 0; j < i; ++j) {
            this.children[j] = new XmlNode(this, this.tokens, pos_ary[j]);
        }
    }

    /** Remove a leading or trailing {@code /} (e.g. {@code /foo} or {@code foo/}). */
    private String stripSlashes(String tag) {
        if (tag.length() == 0) {
            return "";
        }
        if (tag.charAt(0) == '/') {
            return tag.substring(1);
        }
        if (tag.charAt(tag.length() - 1) == '/') {
            return tag.substring(0, tag.length() - 1);
        }
        return tag;
    }

    /** Parse the attribute list of an element token. */
    private void parseAttributes(String tag) {
        int idx0, idx1;
        // Skip the tag name: stop at whitespace, > or /.
        for (idx0 = 1; idx0 < tag.length(); ++idx0) {
            char ch = tag.charAt(idx0);
            if (ch <= ' ' || ch == '>' || ch == '/') {
                break;
            }
        }
        // Exclude the trailing > or />. Example: <a x="1"/> leaves x="1".
        if (tag.charAt(tag.length() - 2) == '/') {
            idx1 = tag.length() - 2;
        } else {
            idx1 = tag.length() - 1;
        }
        tag = tag.substring(idx0, idx1).trim();
        if (tag.length() == 0) {
            return;
        }
        // Names and values alternate here, so at most 128 attributes fit.
        String[] az = new String[256];
        int count = 0;
        int pos = 0;
        // Values must be double-quoted. The search resumes after the closing quote, so an = inside
        // a value does not start a new attribute.
        while ((idx0 = tag.indexOf('=', pos)) >= 0) {
            az[count++] = tag.substring(pos, idx0).trim();
            idx0 = tag.indexOf('"', idx0) + 1;
            idx1 = tag.indexOf('"', idx0);
            // An unterminated value leaves count odd; the halving below drops the dangling name.
            if (idx1 < 0) {
                break;
            }
            az[count++] = tag.substring(idx0, idx1).trim();
            pos = idx1 + 1;
        }
        this.attrNames = new String[count / 2];
        this.attrValues = new String[count / 2];
        for (int i = 0; i < count; i += 2) {
            this.attrNames[i / 2] = az[i];
            // Values are trimmed and entity-decoded; names are kept as written.
            this.attrValues[i / 2] = escape(az[i + 1]);
        }
    }

    /** Return the index of the last token of the element starting at {@code token_array[idx]}. */
    private int seek(String[] token_array, int idx) {
        // cursor is static, so every node and nesting level shares one scan position; seek resets
        // it on entry.
        cursor = idx;
        return this.skipElement(token_array) - 1;
    }

    /** Skip past the element starting at {@code cursor}; advances cursor as it goes. */
    private int skipElement(String[] token_array) {
        String tag2, tag = tagNameOf(token_array[cursor]);
        cursor++;
        // Text tokens and self-closing tags span exactly one token.
        if (tag.length() == 0) {
            return cursor;
        }
        if (tag.charAt(tag.length() - 1) == '/') {
            return cursor;
        }
        while (true) {
            tag2 = tagNameOf(token_array[cursor]);
            // A close tag matches by exact name; nested elements, including ones with the same
            // name, are consumed by the recursive call, so only the matching </tag> ends this
            // loop.
            if (tag2.compareTo(new StringBuffer().append("/").append(tag)
                    .toString()) == 0) {
                break;
            }
            skipElement(token_array);
        }
        cursor++;
        return cursor;
    }

    /**
     * Extract the tag name from a tag token; closing tags keep their leading
     * {@code /} and self-closing tags get a trailing {@code /}. Text tokens
     * yield an empty string.
     */
    private String tagNameOf(String tag) {
        tag = tag.trim();
        int idx = 0;
        // Anything not starting with < is text and has no name.
        if (tag.charAt(idx++) != '<') {
            return "";
        }
        int idx2 = idx;
        while (idx2 < tag.length() && tag.charAt(idx2) > ' ' && tag.charAt(idx2) != '>') {
            idx2++;
        }
        // Self-closing forms normalise to one trailing slash: both <br/> and <br /> give br/,
        // while </a> gives /a.
        if (tag.charAt(tag.length() - 2) == '/') {
            if (tag.charAt(idx2 - 1) == '/') {
                return tag.substring(idx, idx2);
            }
            return new StringBuffer().append(tag.substring(idx, idx2)).append('/')
                    .toString();
        }
        return tag.substring(idx, idx2);
    }

    /** Find the index of the next tag-like boundary. */
    private int findNextTag(String src, int pos) {
        // Positions found in the trimmed copy are applied to src; they agree because parse already
        // trimmed src.
        String key = src.trim();
        if (src.charAt(pos) == '<') {
            pos = key.indexOf('>', pos) + 1;
            // A < with no matching > takes the rest of the input as one token.
            if (pos == 0) {
                return src.length();
            }
            return pos;
        }
        pos = key.indexOf('<', pos);
        if (pos < 0) {
            return src.length();
        }
        return pos;
    }

    /** Serialise the node back to an XML fragment. */
    public String toString() {
        String s;
        if (this.kind == NODE_KIND_TEXT) {
            return unescape(this.text);
        }
        s = new StringBuffer().append("<").append(this.tagName).toString();
        if (this.attrNames != null) {
            for (int i = 0; i < this.attrNames.length; i++) {
                s = new StringBuffer().append(s).append(" ").append(this.attrNames[i])
                        .append('=').append('"').append(unescape(this.attrValues[i]))
                        .append('"').toString();
            }
        }
        // A null children array serialises as a self-closing tag.
        if (this.children == null) {
            return new StringBuffer().append(s).append(" />").toString();
        }
        s = new StringBuffer().append(s).append(">").toString();
        for (int i = 0; i < this.children.length; i++) {
            s = new StringBuffer().append(s).append(this.children[i].toString())
                    .toString();
        }
        return new StringBuffer().append(s).append("</").append(this.tagName)
                .append('>').toString();
    }

    /** Return whether the element has the given attribute with a non-empty value. */
    public boolean hasAttribute(String key) {
        if (this.attrNames == null) {
            return false;
        }
        int l = this.attrNames.length;
        for (int i = 0; i < l; i++) {
            if (key.compareTo(this.attrNames[i]) == 0) {
                // A present but empty attribute counts as absent.
                if (this.getAttribute(key).length() == 0) {
                    return false;
                }
                return true;
            }
        }
        return false;
    }

    /** Return the attribute value, or an empty string if missing. */
    public String getAttribute(String key) {
        if (this.attrNames == null) {
            return "";
        }
        int l = this.attrNames.length;
        for (int i = 0; i < l; i++) {
            if (key.compareTo(this.attrNames[i]) == 0) {
                return this.attrValues[i];
            }
        }
        return "";
    }

    /** Parse an integer attribute. Supports decimal, {@code 0x} hex, and {@code #}/{@code $} hex prefixes. Returns {@code -1} on failure. */
    public int getIntAttribute(String key) {
        // A missing attribute yields an empty string whose charAt(0) throws, giving -1. Examples:
        // #ff and $ff give 255, 0x10 gives 16, 12 gives 12. A stored value of -1 cannot be told
        // from failure.
        key = getAttribute(key);
        try {
            if (key.charAt(0) == '#' || key.charAt(0) == '$') {
                return Integer.parseInt(key.substring(1), 16);
            }
            if (key.indexOf("0x") == 0) {
                return Integer.parseInt(key.substring(2), 16);
            }
            return Integer.parseInt(key);
        } catch (Exception e) {
            return -1;
        }
    }

    /** Return whether the attribute equals the given string. */
    public boolean attributeEquals(String key, String v) {
        return this.getAttribute(key).compareTo(v) == 0;
    }

    /** Return the decoded text of a text node; empty for other nodes. */
    public String getText() {
        return this.text;
    }

    public boolean hasTag(String name) {
        return tagName.compareTo(name) == 0;
    }

    /** Return whether the given node has the same kind, tag, attributes and children. */
    public boolean isSameAs(XmlNode other) {
        if (other == null) {
            return false;
        }
        if (this == other) {
            return true;
        }
        if (this.kind != other.kind) {
            return false;
        }
        // Two nodes that were never parsed compare equal.
        if (this.kind == NODE_KIND_NONE) {
            return true;
        }
        if (this.kind == NODE_KIND_TEXT) {
            return this.text.compareTo(other.text) == 0;
        }
        // == KIND_ELEMENT
        if (this.tagName.compareTo(other.tagName) != 0) {
            return false;
        }
        if (this.attrNames == null) {
            if (other.attrNames != null) {
                return false;
            }
        } else {
            if (other.attrNames == null) {
                return false;
            }
            if (this.attrNames.length != other.attrNames.length) {
                return false;
            }
            for (int i = 0; i < this.attrNames.length; i++) {
                // Attributes are matched by name, so their order does not matter.
                if (this.attrValues[i].compareTo(other.getAttribute(this.attrNames[i])) != 0) {
                    return false;
                }
            }
        }
        if (this.children == null) {
            if (other.children != null) {
                return false;
            }
        } else {
            if (other.children == null) {
                return false;
            }
            if (this.children.length != other.children.length) {
                return false;
            }
            for (int i = 0; i < this.children.length; i++) {
                if (!this.children[i].isSameAs(other.children[i])) {
                    return false;
                }
            }
        }
        return true;
    }

    /** Replace XML entity reference sequences with their plain-text counterparts. */
    public static String escape(String src) {
        String val = src;
        // &amp; is decoded last so that &amp;lt; becomes the literal &lt; rather than <.
        for (int i = 0; i < SPECIAL_CHARS.length; i += 2) {
            val = replaceAll(val, SPECIAL_CHARS[i], SPECIAL_CHARS[i + 1]);
        }
        return val;
    }

    /** Reverse of {@link #escape(String)}. */
    public static String unescape(String src) {
        String val = src;
        for (int i = SPECIAL_CHARS.length - 1; i >= 0; i -= 2) {
            val = replaceAll(val, SPECIAL_CHARS[i], SPECIAL_CHARS[i - 1]);
        }
        return val;
    }

    /** Replace every occurrence of {@code from} with {@code to}. */
    public static String replaceAll(String src, String from, String to) {
        int start = 0;
        while (true) {
            int i = src.indexOf(from, start);
            if (i < 0) {
                return src;
            }
            int p2 = i + from.length();
            src = new StringBuffer().append(src.substring(0, i)).append(to)
                    .append(src.substring(p2)).toString();
            // The search goes on after the replacement, so a "to" holding "from" (unescape's
            // "&" to "&amp;") is not replaced again.
            start = i + to.length();
        }
    }

    /** Remove all text between {@code left} and {@code right} sentinels (inclusive). */
    public static String removeBetween(String val, String left, String right) {
        int i, i2;
        while (true) {
            i = val.indexOf(left);
            if (i < 0) {
                return val;
            }
            // The closing sentinel is searched only after the opening one, so in <!--> the -->
            // cannot overlap the opening marker.
            i2 = val.indexOf(right, i + left.length());
            // Without a closing sentinel the rest is kept and no later pair is removed.
            if (i2 < 0) {
                return val;
            }
            i2 += right.length();
            val = new StringBuffer().append(val.substring(0, i)).append(val.substring(i2))
                    .toString();
        }
    }

    /**
     * Read a resource file as decoded text. The first two bytes are taken as a
     * byte order mark: {@code FF FE} selects UTF-16LE, anything else UTF-16BE.
     * Characters equal to {@link #CR} are stripped.
     */
    static String readResource(Class sys, String path) throws Exception {
        int c2 = 0;
        StringBuffer sb = new StringBuffer();
        InputStream in = null;
        DataInputStream di = new DataInputStream(sys.getResourceAsStream(path));
        int c = di.read();
        // Both bytes are consumed whichever way the test goes, so the file is expected to start
        // with a byte order mark.
        c2 = di.read();
        // big-endian unless the mark is FF FE
        boolean is_text = (c != 0xFF || c2 != 0xFE);
        while ((c = di.read()) >= 0) {
            c2 = di.read();
            if (is_text) {
                // First byte high. Example: 00 41 gives 'A'.
                char cc = (char) ((c & 0xFF) << 8 | c2 & 0xff);
                if (cc != CR) {
                    sb.append(cc);
                }
            } else {
                // Second byte high. Example: 41 00 gives 'A'.
                char cc = (char) ((c2 & 0xFF) << 8 | c & 0xff);
                if (cc != CR) {
                    sb.append(cc);
                }
            }
        }
        di.close();
        in = null;
        String text = sb.toString();
        sb = null;
        System.gc();
        return text;
    }

    /** Carriage-return character stripped from resource reads. */
    static final char CR = '\r';

}
