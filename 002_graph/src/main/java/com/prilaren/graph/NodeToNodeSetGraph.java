/*
 * Models a star-shaped graph: one centre node, nodeA, joined by an edge to every node of a node
 * set, nodesB, leaving the centre out of its own neighbours when the set also holds it. The
 * intersection count records that overlap once, in the constructor, and is subtracted wherever
 * edges or neighbours are counted, so size() is the edge count. Edges are produced lazily by
 * walking the set's iterator. getNeighbors returns a view that reads the same three fields
 * whenever it is queried, rather than a copy.
 */
package com.prilaren.graph;

import java.math.BigInteger;
import java.util.Iterator;

public class NodeToNodeSetGraph extends AbstractGraph
{
    private Node nodeA;
    private NodeSet nodesB;
    /**
     * 1 when nodesB held nodeA at construction, else 0; only the constructor sets it.
     */
    private int intersectioncount;

    public NodeToNodeSetGraph(Node a, NodeSet b)
    {
        assert (a != null);
        assert (b != null);

        this.nodeA = a;
        this.nodesB = b;
        this.intersectioncount = 0;

        if (this.nodesB.contains(this.nodeA))
            this.intersectioncount = 1;

    }

    @Override
    public int size()
    {
        // Example: nodeA = x and nodesB = {x, y, z} give 3 - 1 = 2 edges, x–y and x–z.
        return this.nodesB.size() - this.intersectioncount;
    }


    @Override
    public boolean isEmpty()
    {
        return this.size() == 0;
    }


    @Override
    public boolean contains(Object o) throws ClassCastException, NullPointerException
    {
        if (o == null)
            throw new NullPointerException();

        if (o instanceof Edge)
        {
            Edge ed = (Edge)o;

            // Edges are undirected here: either endpoint may be the centre, as long as the other
            // endpoint is in nodesB.
            if ( ( this.nodeA.equals(ed.nodeA) && this.nodesB.contains(ed.nodeB) )
                    || ( this.nodeA.equals(ed.nodeB) && this.nodesB.contains(ed.nodeA) ) )
                return true;
            else
                return false;
        }
        else if (o instanceof Node)
        {
            Node n = (Node)o;

            // When nodeA is not in nodesB it still counts as a node of the graph; when it is, the
            // nodesB check below already finds it.
            if (this.intersectioncount <= 0 && n.equals(this.nodeA))
                return true;

            if (this.nodesB.contains(n))
                return true;
            else
                return false;

        }
        else
            throw new ClassCastException();
    }


    @Override
    public Iterator<Edge> iterator()
    {
        Iterator<Edge> it = new Iterator<Edge>()
        {
            // Declared before next so that it exists when next's initializer calls loadNext;
            // swapping the two fields would make loadNext read a null iterator.
            private Iterator<Node> nodesBIterator = nodesB.iterator();
            // Reads one edge ahead so that hasNext() is just a null test; null marks the end.
            private Edge next = loadNext();

            public boolean hasNext()
            {
                return next != null;
            }

            public Edge next()
            {
                Edge nx = next;
                next = loadNext();
                return nx;
            }

            private Edge loadNext()
            {
                if (! nodesBIterator.hasNext())
                    return null;
                // A node equal to nodeA is skipped by recursing to the following one, so no
                // self-loop edge is produced.
                Node nodeB = nodesBIterator.next();
                // nodeA is no neighbour of itself, as size() counts
                return nodeB.equals(nodeA) ? loadNext() : new Edge(nodeA, nodeB);
            }

            public void remove()
            {
                throw new UnsupportedOperationException();
            }
        };

        return it;
    }

    @Override
    public NeighborNodeSet getNeighbors(Node node)
    {
        // The view reads nodeA, nodesB and intersectioncount on every call, so it does not capture
        // them at creation.
        return new NeighborsNodeSet(node);
    }


    @Override
    public NodeSet getNodes()
    {
        NodeSet ret = null;

        try
        {
            // Cloning first keeps nodesB unchanged when the centre is added; a set that refuses
            // cloning is copied into a new NodeTreeSet instead.
            ret = this.nodesB.clone();
            ret.add(this.nodeA);
        }
        catch (UnsupportedOperationException e) { }
        catch (CloneNotSupportedException e1)
        {
            ret = new NodeTreeSet();
            ret.addAll(this.nodesB);
            ret.add(this.nodeA);
        }

        return ret;
    }



    private class NeighborsNodeSet extends AbstractNeighborNodeSet
    {
        /**
         * Node whose neighbours this view describes; it may be the centre, a node of nodesB or
         * neither.
         */
        private Node targetNode;

        public NeighborsNodeSet(Node target)
        {
            this.targetNode = target;
        }


        @Override
        public int size()
        {
            // The centre's neighbours are all of nodesB except itself; any other node of nodesB
            // has only the centre; anything else has none. Example: nodeA = x and nodesB = {x, y}
            // give x 1, y 1 and an outside node w 0.
            if ( nodeA.equals(this.targetNode))
            {
                return NodeToNodeSetGraph.this.nodesB.size() - NodeToNodeSetGraph.this.intersectioncount;
            }
            else if ( nodesB.contains(this.targetNode) )
            {
                return 1;
            }

            return 0;
        }


        @Override
        public BigInteger bsize()
        {
            return BigInteger.valueOf(this.size());
        }


        @Override
        public boolean isEmpty()
        {
            if ( nodeA.equals(this.targetNode))
            {
                // Same three cases as size(), answered as a boolean.
                return (NodeToNodeSetGraph.this.nodesB.size() - NodeToNodeSetGraph.this.intersectioncount) <= 0;
            }
            else if ( nodesB.contains(this.targetNode) )
            {
                return false;
            }

            return true;
        }


        @Override
        public boolean contains(Object o)
        {
            if (o == null)
                throw new NullPointerException();

            if ( ! (o instanceof Node) )
                throw new ClassCastException();

            Node n = (Node)o;

            // First case: n is the centre and the target is an outer node; second case: the target
            // is the centre and n is an outer node.
            if (nodeA.equals(n) && nodesB.contains(this.targetNode) )
                return true;

            if (nodeA.equals(this.targetNode) && nodesB.contains(n) )
                return true;

            return false;
        }


        @Override
        public Iterator<Node> iterator()
        {
            Iterator<Node> it = new Iterator<Node>()
            {
                private Iterator<Node> nodesBIterator = NodeToNodeSetGraph.this.nodesB.iterator();
                // Same field-order rule as the edge iterator: nodesBIterator must be initialised
                // before this read-ahead.
                private Node next = loadNext();

                public boolean hasNext()
                {
                    return next != null;
                }

                public Node next()
                {
                    Node nx = next;
                    next = loadNext();
                    return nx;
                }

                private Node loadNext()
                {
                    Node nextNodesB = null;

                    // skip the self-loop node and nodes that are not neighbors of the target
                    do
                    {
                        if (! nodesBIterator.hasNext())
                            return null;

                        nextNodesB = nodesBIterator.next();
                    }
                    // Loops until a usable node turns up: nulls are skipped, the centre is skipped
                    // when it sits in nodesB, and for a non-centre target every node except the
                    // target itself is skipped.
                    while ( nextNodesB == null
                            || (NodeToNodeSetGraph.this.intersectioncount > 0 && nextNodesB.equals(NodeToNodeSetGraph.this.nodeA))
                            || (! NeighborsNodeSet.this.targetNode.equals(NodeToNodeSetGraph.this.nodeA)
                                    && ! NeighborsNodeSet.this.targetNode.equals(nextNodesB)) );


                    // Example: nodeA = x, nodesB = {x, y, z}, target y: x is skipped, y matches
                    // and yields x, z is skipped, then the iterator ends, giving one neighbour.
                    if ( NeighborsNodeSet.this.targetNode.equals(NodeToNodeSetGraph.this.nodeA) )
                        return nextNodesB;
                    else if ( NeighborsNodeSet.this.targetNode.equals(nextNodesB) )
                        return NodeToNodeSetGraph.this.nodeA;

                    return null;
                }

                public void remove()
                {
                    throw new UnsupportedOperationException();
                }
            };

            return it;
        }


        @Override
        public NeighborNodeSet getConcreteInstance(Node node)
        {
            // Builds a view for another node over this same graph by going back through the outer
            // getNeighbors.
            return NodeToNodeSetGraph.this.getNeighbors(node);
        }


    }

}
