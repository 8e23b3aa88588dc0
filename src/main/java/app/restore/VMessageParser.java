/*
 * Builds a tree of MessageNode objects from a backup stream, one record for each call of
 * readNextMessage. PropertyReader turns lines into properties. Each property name maps to a type
 * code, and for BEGIN and END the single value maps to a section code; together these drive
 * recursive readers for the message, envelope, card and body sections. currentNode marks where new
 * properties go, pushNode and popNode move it down and up, and each reader returns false when the
 * stream ends early or a section appears where it is not allowed. Properties found before
 * BEGIN:VMSG go into a separate node with their own grouping rules.
 */
package app.restore;

import android.content.Context;
import android.text.TextUtils;

import mime.BodyPart;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VMessageParser {

    /**
     * Section codes taken from the value of BEGIN or END: VMSG 1, VCARD 2, VENV 3, VBODY 4. Node
     * types 1 to 4 reuse these codes.
     */
    private static final HashMap<String, Integer> envelopeTypes = new HashMap<String, Integer>();

    /**
     * Property name to type code, looked up in upper case; a name missing here gives -1.
     */
    private static final HashMap<String, Integer> propertyTypes = new HashMap<String, Integer>();

    /**
     * One field: characters other than ; \ : and , or one of those escaped by a backslash, which
     * may follow escaped backslash pairs. Each run of these is one value, so separators split
     * fields and empty fields produce nothing.
     */
    private static final Pattern valuePattern =
            Pattern.compile("(((\\\\\\\\)*\\\\(;|\\\\|:|,))|[^;\\\\:,])+");

    /**
     * Names whose value may continue onto the following lines; PropertyReader checks names against
     * this list in upper case.
     */
    public static final ArrayList<String> knownProperties = new ArrayList<String>();

    private MessageNode currentNode;

    /**
     * The last node made for a type-13 property, which later properties of types 14 to 17, 28, 31
     * and 32 attach to. It is not cleared between records.
     */
    private MessageNode bodyNode;

    /**
     * The last node made for a type-29 property, which later type-30 properties attach to. It is
     * not cleared between records.
     */
    private MessageNode deliveryNode;

    private PropertyReader reader;

    private VProperty pendingProperty;

    /**
     * nextId decrements before returning, so generated keys run -2, -3 and so on. Being negative,
     * they never clash with the positive type codes used as keys, and they keep falling across
     * every record this parser reads.
     */
    private int idCounter = -1;

    public VMessageParser(InputStream in, Context context) {
        reader = new PropertyReader(in, context);
    }

    /**
     * With no current node, the new node becomes the root. Otherwise it is keyed in its parent by
     * type, so a parent holds at most one child of each type.
     */
    private void pushNode(int type) {
        MessageNode parent = currentNode;
        currentNode = new MessageNode(parent, type);
        if (parent != null) {
            parent.addChild(currentNode);
        }
    }

    /**
     * Returns false when the END names a different section from the open one, e.g. END:VENV while
     * a card is open. The message node (type 1) is never left, so readNextMessage can return it as
     * currentNode.
     */
    private boolean popNode(int type) {
        if (currentNode.getType() != type) {
            return false;
        } else if (type != 1) {
            currentNode = currentNode.getParent();
        }
        return true;
    }

    private int nextId() {
        return --idCounter;
    }

    /**
     * Files a property found before BEGIN:VMSG. Types 13 and 29 each start a new node (type 6 or
     * 8) under a generated key of the current node, and the types that follow them attach to the
     * latest such node or are dropped while none exists. Types 14, 17 and 31 use fixed keys, so a
     * repeat replaces the earlier one, while 15, 16, 28, 30 and 32 get generated keys, so every
     * repeat is kept. Type 12 stays on the current node under key 12, and all other properties,
     * unknown names included, go on it under generated keys.
     */
    private void handleProperty(VProperty vproperty) {
        int type = propertyType(vproperty);
        MessageNode node = currentNode;
        int id;
        switch (type) {
            case 12:
                node = currentNode;
                id = 12;
                break;
            case 13:
                // The new node has no parent link; it is reachable only through the current node's
                // child map.
                node = bodyNode = new MessageNode(null, 6);
                currentNode.putChild(nextId(), node);
                id = 13;
                break;
            case 14:
                node = bodyNode;
                if (node == null) {
                    return;
                }
                id = 14;
                break;
            case 17:
                node = bodyNode;
                if (node == null) {
                    return;
                }
                id = 17;
                break;
            case 31:
                node = bodyNode;
                if (node == null) {
                    return;
                }
                id = 31;
                break;
            case 15:
            case 16:
            case 28:
            case 32:
                node = bodyNode;
                if (node == null) {
                    return;
                }
                id = nextId();
                break;
            case 27:
                // Values are split first, e.g. x;y becomes the two values x and y.
                splitValues(vproperty);
                id = nextId();
                break;
            case 29:
                node = deliveryNode = new MessageNode(null, 8);
                currentNode.putChild(nextId(), node);
                id = 29;
                break;
            case 30:
                node = deliveryNode;
                if (node == null) {
                    return;
                }
                id = nextId();
                break;
            default:
                id = nextId();
                break;
        }
        node.addProperty(id, vproperty);
    }

    /**
     * Only a property with exactly one value counts, and that value is compared in upper case but
     * not trimmed: BEGIN:vcard gives 2, while BEGIN: VCARD gives -1 because the space stays in the
     * value.
     */
    private int envelopeType(VProperty vproperty) {
        int type = -1;
        ArrayList<String> values;
        if ((values = vproperty.getValues()) != null && values.size() == 1) {
            if (envelopeTypes.containsKey(values.get(0).toUpperCase())) {
                type = envelopeTypes.get(values.get(0).toUpperCase());
            }
        }
        return type;
    }

    /**
     * Gives 0 for a missing property or an empty name, -1 for a name not in propertyTypes, and
     * otherwise its code. The lookup is in upper case, so tel and TEL both give 5.
     */
    private int propertyType(VProperty vproperty) {
        if (vproperty == null) {
            return 0;
        }
        String propertyName = vproperty.getName().toUpperCase();
        if (TextUtils.isEmpty(propertyName)) {
            return 0;
        } else if (!propertyTypes.containsKey(propertyName)) {
            return -1;
        }
        return propertyTypes.get(propertyName);
    }

    /**
     * The body goes to the MIME parser and there is no END:VBODY property left to read, so on
     * success currentNode moves straight back to the envelope. When the body is null, the body
     * node stays current and the caller gives up.
     */
    private boolean readBody() {
        pushNode(4);
        BodyPart body = reader.readBody();
        if (body == null) {
            return false;
        }
        currentNode.setBody(body);
        currentNode = currentNode.getParent();
        return true;
    }

    /**
     * Reads a card up to its END. Properties are keyed by type code, so a repeated TEL replaces
     * the first. A nested BEGIN, an END for another section or the end of the stream makes it
     * return false.
     */
    private boolean readVCard() throws IOException {
        pushNode(2);
        do {
            VProperty vproperty = reader.readProperty();
            if (vproperty == null) {
                return false;
            }
            int propertyType = propertyType(vproperty);
            switch (propertyType) {
                case -1:
                case 0:
                    break;
                // BEGIN
                case 1:
                    return false;
                // END
                case 2:
                    // END:VCARD closes the card; any other END fails.
                    return popNode(envelopeType(vproperty));
                // TEL and N values are split, then stored like the others
                case 5:
                case 4:
                    splitValues(vproperty);
                default:
                    currentNode.addProperty(propertyType, vproperty);
            }
        } while (true);
    }

    /**
     * Reads an envelope that may hold cards, further envelopes and a body, each read recursively;
     * if any of them fails, this envelope fails too.
     */
    private boolean readVEnvelope() throws IOException {
        pushNode(3);
        boolean ret = true;
        do {
            VProperty vproperty = reader.readProperty();
            if (vproperty == null) {
                return false;
            }
            int propertyType = propertyType(vproperty);
            switch (propertyType) {
                case 0:
                case -1:
                    break;
                // BEGIN
                case 1:
                    // E.g. BEGIN:VBODY goes to readBody; an unknown section name stops parsing.
                    int envType = envelopeType(vproperty);
                    if (envType == 2) {
                        ret = readVCard();
                    } else if (envType == 3) {
                        ret = readVEnvelope();
                    } else if (envType == 4) {
                        ret = readBody();
                    } else {
                        return false;
                    }
                    break;
                // END
                case 2:
                    return popNode(envelopeType(vproperty));
                default:
                    currentNode.addProperty(propertyType, vproperty);
                    break;
            }
            if (ret) {
                continue;
            }
            return false;
        } while (true);
    }

    private boolean readVMessage() throws IOException {
        // currentNode is null on entry, so the message node becomes the root of the tree.
        pushNode(1);
        MessageNode delivery = null;
        boolean ret = true;
        do {
            VProperty vproperty = reader.readProperty();
            if (vproperty == null) {
                return false;
            }
            int propertyType = propertyType(vproperty);
            switch (propertyType) {
                case 0:
                case -1:
                    break;
                // BEGIN
                case 1:
                    int envType = envelopeType(vproperty);
                    if (envType == 2) {
                        ret = readVCard();
                    } else if (envType == 3) {
                        ret = readVEnvelope();
                    } else {
                        // A body may appear only inside an envelope, so BEGIN:VBODY here fails the
                        // message.
                        return false;
                    }
                    break;
                // END
                case 2:
                    return popNode(envelopeType(vproperty));
                // X-S-MESSAGE_DELIVERY_DETAIL
                case 24:
                    // All delivery details share one type-7 child, made on the first detail, and
                    // each detail gets a generated key so none is lost. E.g. a@b;1;100 is stored
                    // as the values a@b, 1 and 100.
                    if (delivery == null) {
                        delivery = new MessageNode(currentNode, 7);
                        currentNode.addChild(delivery);
                    }
                    splitValues(vproperty);
                    delivery.addProperty(nextId(), vproperty);
                    break;
                default:
                    // Known types are keyed by their code, so a repeated property replaces the
                    // earlier one.
                    currentNode.addProperty(propertyType, vproperty);
                    break;
            }
            if (ret) {
                continue;
            }
            return false;
        } while (true);
    }

    /**
     * Replaces a single value with its unescaped fields: A;B;;; gives A and B, and ;B;; gives only
     * B, so field positions are not kept, while a\;b stays one field and becomes a;b. A property
     * with zero values or several values is left as it is.
     */
    static void splitValues(VProperty vproperty) {
        if (vproperty == null) {
            return;
        }
        ArrayList<String> values = vproperty.getValues();
        if (values == null || values.size() != 1) {
            return;
        }
        String text = values.get(0);
        vproperty.clearValues();
        Matcher m = valuePattern.matcher(text);
        while (m.find()) {
            vproperty.addValue(unescapeValue(m.group(0)));
        }
    }

    /**
     * Escaped backslash pairs are undone first, then \: \; and \, lose their backslash. An empty
     * input gives null, which addValue ignores.
     */
    static String unescapeValue(String text) {
        return TextUtils.isEmpty(text) ? null :
                text.replace("\\\\", "\\").replace("\\:", ":").replace("\\;", ";").replace("\\,", ",");
    }

    /**
     * Returns a type-5 node for properties before BEGIN:VMSG, or a type-1 node for a complete
     * record. It returns null at end of input, on a blank line or when the record does not parse.
     * The BEGIN:VMSG that ends a type-5 block stays in pendingProperty and starts the next call.
     */
    public MessageNode readNextMessage() throws IOException {
        currentNode = null;
        if (pendingProperty == null) {
            pendingProperty = reader.readProperty();
        }
        if (pendingProperty != null) {
            // anything before BEGIN:VMSG is collected into a separate node
            if (propertyType(pendingProperty) != 1 || envelopeType(pendingProperty) != 1) {
                currentNode = new MessageNode(null, 5);
                while (propertyType(pendingProperty) != 1 || envelopeType(pendingProperty) != 1) {
                    handleProperty(pendingProperty);
                    // End of input also ends the block and leaves pendingProperty null.
                    if ((pendingProperty = reader.readProperty()) == null) {
                        break;
                    }
                }
            } else {
                // Cleared so the next call reads a fresh line; after a failure, reading resumes
                // wherever the stream stopped.
                pendingProperty = null;
                if (!readVMessage()) {
                    return null;
                }
            }
        }
        return currentNode;
    }

    static {
        // Name lookups are in upper case, so the lower-case names are stored upper-cased. Codes 12
        // to 17 and 27 to 32 get special handling only in handleProperty; inside a record they are
        // stored like any other known property.
        envelopeTypes.put("VBODY", 4);
        envelopeTypes.put("VENV", 3);
        envelopeTypes.put("VCARD", 2);
        envelopeTypes.put("VMSG", 1);
        propertyTypes.put("EMAIL", 6);
        propertyTypes.put("TEL", 5);
        propertyTypes.put("N", 4);
        propertyTypes.put("VERSION", 3);
        propertyTypes.put("END", 2);
        propertyTypes.put("BEGIN", 1);
        propertyTypes.put("X-IRMC-STATUS", 7);
        propertyTypes.put("X-IRMC-TYPE", 8);
        propertyTypes.put("X-IRMC-BOX", 9);
        propertyTypes.put("X-S-FOLDERNO", 10);
        propertyTypes.put("X-S-FOLDERNAME", 11);
        propertyTypes.put("X-S-MESSAGEID", 18);
        propertyTypes.put("X-S-MESSAGE_FLAG_LOADED", 19);
        propertyTypes.put("X-S-MESSAGE_SYNC_SERVER_ID", 20);
        propertyTypes.put("X-S-MESSAGE_FLAG_LOCKED", 21);
        propertyTypes.put("X-S-MESSAGE_FLAGS", 22);
        propertyTypes.put("X-S-MESSAGE_FLAG_DELIVERY", 23);
        propertyTypes.put("X-S-MESSAGE_DELIVERY_DETAIL", 24);
        propertyTypes.put("X-S-MESSAGE_STATUS", 25);
        propertyTypes.put("X-S-MESSAGE_ATT_PART_IDS", 26);
        propertyTypes.put("application_version_code".toUpperCase(), 12);
        propertyTypes.put("backup_key_folder_id".toUpperCase(), 13);
        propertyTypes.put("backup_key_folder_name".toUpperCase(), 14);
        propertyTypes.put("backup_key_folder_order".toUpperCase(), 17);
        propertyTypes.put("backup_key_folder_type".toUpperCase(), 31);
        propertyTypes.put("backup_key_folder_rule_sender".toUpperCase(), 15);
        propertyTypes.put("backup_key_folder_rule_recipient".toUpperCase(), 32);
        propertyTypes.put("backup_key_folder_rule_subject".toUpperCase(), 16);
        propertyTypes.put("backup_key_folder_rule_domain".toUpperCase(), 28);
        propertyTypes.put("backup_key_recent_recipient".toUpperCase(), 27);
        propertyTypes.put("backup_key_mail_group_name".toUpperCase(), 29);
        propertyTypes.put("backup_key_mail_group_address".toUpperCase(), 30);
        knownProperties.add("X-S-FOLDERNAME");
    }

}
