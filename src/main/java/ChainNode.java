/**
 * Singly linked chain of int arrays: insertAfter splices a new node in after a given one,
 * unlinkNext skips past and empties the following node, and clear empties every node from this one
 * onward.
 */
final class ChainNode {
    int[] data;
    ChainNode next;
    ChainNode prev;

    ChainNode(int[] data) {
        this.data = data;
        next = null;
        prev = null;
    }

    public final void clear() {
        ChainNode node = this;
        while (node != null) {
            ChainNode curr = node;
            // Advance before clearing curr.next, or the walk would stop after the first node.
            node = node.next;
            curr.data = null;
            curr.next = null;
        }
    }

    public final void unlinkNext() {
        if (this.next != null) {
            this.next.data = null;
            this.next = this.next.next;
        }
    }

    public static ChainNode insertAfter(int[] data, ChainNode after) {
        ChainNode node = new ChainNode(data);
        node.next = after.next;
        after.next = node;
        return node;
    }
}
