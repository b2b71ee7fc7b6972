/*
 * Checks ChainNode's linked list: insertAfter links a node directly behind the given one,
 * unlinkNext splices past the following node and empties its data, and clear empties the nodes
 * from the one it is called on.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class ChainNodeTest {
    @Test
    public void insertAfterLinksForwardAndUnlinkNextSplicesPast() {
        ChainNode head = new ChainNode(new int[] {1});
        ChainNode third = ChainNode.insertAfter(new int[] {3}, head);
        // Inserting behind head a second time puts node 2 between 1 and 3.
        ChainNode second = ChainNode.insertAfter(new int[] {2}, head);
        assertSame(second, head.next);
        assertSame(third, second.next);
        assertNull(third.next);

        head.unlinkNext();
        assertSame(third, head.next);
        assertNull(second.data);
        third.unlinkNext();
        assertNull(third.next);
        assertArrayEquals(new int[] {3}, third.data);
    }

    @Test
    public void clearEmptiesEveryNodeFromItsStart() {
        ChainNode head = new ChainNode(new int[] {1});
        ChainNode last = ChainNode.insertAfter(new int[] {2}, head);
        head.clear();
        assertNull(head.data);
        assertNull(head.next);
        assertNull(last.data);
    }
}
