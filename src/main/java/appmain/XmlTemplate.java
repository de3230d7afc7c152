/*
 * Renders a player's profile from a shared markup template and shows it in an input box. render
 * walks the static template tree, copying ordinary elements and text back into markup while
 * replacing each rpldata placeholder with a field value, or keeping its children only when a
 * condition on rank or extraText holds. show parses that markup and hands it to the box under one
 * of two titles; template must be set before show, and scrollKey and draw forward to the box.
 */
package appmain;

import javax.microedition.lcdui.Graphics;

public class XmlTemplate {
    int rank;
    String playerName;
    int experience;
    int losses;
    int score;
    int wins;
    int draws;
    String dateText;
    String extraText;
    static XmlNode template;
    InputBox box = new InputBox();

    /**
     * rank is not set here, so it stays 0: groups 32 and 254 stay hidden and group 255 shows until
     * rank changes.
     */
    public XmlTemplate(String playerName) throws Exception {
        this.playerName = playerName;
        this.experience = 0;
        this.losses = 0;
        this.score = 0;
        this.wins = 0;
        this.draws = 0;
        this.extraText = null;
    }

    void show() throws Exception {
        String markup = this.render(template);
        XmlNode content = new XmlNode(markup);
        String title;
        // Only an exact, case-sensitive match with the current user picks the first title.
        if (InputBox.canvas.currentUser.compareTo(this.playerName) == 0) {
            title = AppMain.getString(56623105);
        } else {
            title = AppMain.getString(56623106);
        }

        box.setContent(title, content);
    }

    int scrollKey(int key, int action) throws Exception {
        return box.scrollKey(key, action);
    }

    String render(XmlNode node) {
        // Nodes of kind 2 are emitted as their unescaped text.
        if (node.kind == 2) {
            return XmlNode.unescape(node.text);
        } else if (node.hasTag("rpldata")) {
            // Placeholder nodes are replaced by values or kept conditionally
            switch (node.getIntAttribute("id")) {
                case 16:
                    return XmlNode.unescape("" + this.playerName);
                // Groups 32 and 254 show only when rank is not 0. Group 255 shows only when rank
                // is 0.
                case 32:
                    if (this.rank != 0) {
                        return this.renderChildren(node);
                    }

                    return "";
                case 33:
                    return "" + this.experience;
                case 34:
                    return "" + this.losses;
                case 35:
                    return "" + this.score;
                case 36:
                    return "" + this.wins;
                case 37:
                    return "" + this.draws;
                case 38:
                    // A dateText of three dot-separated parts "Y.M.D" becomes "M/D/Y"; any other
                    // shape is returned as it stands.
                    String[] parts = GameCanvas.split(this.dateText, ".");
                    if (parts.length >= 3) {
                        return parts[1] + "/" + parts[2] + "/" + parts[0];
                    }

                    return "" + this.dateText;
                case 48:
                    // Group 48 keeps its children only while extraText is set, so an id 49 placed
                    // inside it is rendered only when there is text.
                    if (this.extraText != null) {
                        return this.renderChildren(node);
                    }

                    return "";
                case 49:
                    return "" + this.extraText;
                // Group 224 shows only at rank 1, and group 225 only at rank 2.
                case 224:
                    if (this.rank == 1) {
                        return this.renderChildren(node);
                    }

                    return "";
                case 225:
                    if (this.rank == 2) {
                        return this.renderChildren(node);
                    }

                    return "";
                case 254:
                    if (this.rank != 0) {
                        return this.renderChildren(node);
                    }

                    return "";
                case 255:
                    if (this.rank == 0) {
                        return this.renderChildren(node);
                    }

                    return "";
                // Unknown ids drop the placeholder and all its children.
                default:
                    return "";
            }
        } else {
            // Other elements are rebuilt with unescaped attribute values in double quotes; a tag p
            // with attribute a = 1 and null children becomes <p a="1" />, while an empty child
            // array still gives <p a="1"></p>.
            String markup = "<" + node.tagName;
            if (node.attrNames != null) {
                for (int i = 0; i < node.attrNames.length; ++i) {
                    markup = markup + " " + node.attrNames[i] + '=' + '"' + XmlNode.unescape(node.attrValues[i]) + '"';
                }
            }

            if (node.children == null) {
                markup = markup + " />";
            } else {
                markup = markup + ">";
                markup = markup + this.renderChildren(node);
                markup = markup + "</" + node.tagName + '>';
            }

            return markup;
        }
    }

    /**
     * A node with null children yields an empty string.
     */
    String renderChildren(XmlNode node) {
        String markup = "";
        if (node.children != null) {
            for (int i = 0; i < node.children.length; ++i) {
                markup = markup + this.render(node.children[i]);
            }
        }

        return markup;
    }

    void draw(Graphics graphics, int x, int y, boolean focused) throws Exception {
        box.paint(graphics, x, y, focused);
    }
}
