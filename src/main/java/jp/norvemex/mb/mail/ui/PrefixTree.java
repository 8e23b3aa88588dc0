/*
 * Builds a character trie from folder-name keys and stores each name's integer at the node of its
 * last character. getNode returns the root's child for a first character, or null if no name
 * starts with it. Nodes that end no name keep the value 0, and an empty key sets the root's own
 * value.
 */
package jp.norvemex.mb.mail.ui;

import java.util.HashMap;
import java.util.Map;

public class PrefixTree {
    private TrieNode root;

    public PrefixTree(Map<String, Integer> folders) {
        root = this.new TrieNode();
        for (Map.Entry<String, Integer> folder : folders.entrySet()) {
            root.insert(folder);
        }
    }

    public TrieNode getNode(char c) {
        return root.getChild(c);
    }

    class TrieNode {
        private Map<Character, TrieNode> children = new HashMap<Character, TrieNode>();
        private char ch;
        int value;

        private TrieNode getOrCreateChild(char c) {
            TrieNode child = getChild(c);
            if (child == null) {
                child = new TrieNode();
                child.ch = c;
                children.put(c, child);
            }
            return child;
        }

        /**
         * Keys share their common prefix nodes; for example, with "In" and "Inbox", the value for
         * "In" sits on the shared n node, inside the path to "Inbox".
         */
        public final void insert(Map.Entry<String, Integer> folder) {
            final int length = folder.getKey().length();
            TrieNode current = this;
            for (int i = 0; i < length; i++) {
                TrieNode child = current.getOrCreateChild(folder.getKey().charAt(i));
                current = child;
            }
            current.value = folder.getValue();
        }

        TrieNode getChild(char c) {
            return children.get(c);
        }

    }
}
