/*
 * Holds one node of the tree built while a message record is parsed: a type code, a parent link,
 * properties and child nodes both keyed by integer, and an optional MIME body part. Null children
 * and properties are ignored on insert, and an insert under a key already present replaces the
 * earlier entry.
 */
package app.restore;

import mime.BodyPart;

import java.util.HashMap;

public class MessageNode {

    private int type;

    private MessageNode parent;

    private HashMap<Integer, VProperty> properties =
            new HashMap<Integer, VProperty>();

    private HashMap<Integer, MessageNode> children =
            new HashMap<Integer, MessageNode>();

    private BodyPart body;

    public MessageNode(MessageNode parent, int type) {
        super();
        this.parent = parent;
        this.type = type;
    }

    public void putChild(int id, MessageNode child) {
        if (child != null) {
            children.put(id, child);
        }
    }

    /**
     * Keys the child by its own type, so a second child of the same type under one parent replaces
     * the first.
     */
    public void addChild(MessageNode child) {
        if (child != null) {
            children.put(child.getType(), child);
        }
    }

    public void addProperty(int id, VProperty property) {
        if (property != null) {
            properties.put(id, property);
        }
    }

    public HashMap<Integer, MessageNode> getChildren() {
        return children;
    }

    public BodyPart getBody() {
        return body;
    }

    public MessageNode getParent() {
        return parent;
    }

    public HashMap<Integer, VProperty> getProperties() {
        return properties;
    }

    public int getType() {
        return type;
    }

    public void setBody(BodyPart body) {
        this.body = body;
    }

}
