/*
 * Keeps a register of executed graph equations and plugin functions across rounds. Each entry
 * holds the nodes it matched, the priority create and delete edges it produced, and the
 * non-standard nodes its operations touched. The entries sit in one list and are indexed three
 * ways: by match node, by priority create edge and by priority delete edge. During a round,
 * isRelevantGraphFunc weighs each new match against entries that already cover its nodes and
 * stamps round numbers on the entry it matches, and addGraphFunc or addPluginFunc records a match
 * that was run. Afterwards, postSearchMatch with the same round number drops entries not matched
 * that round and removes the priority edges of entries that are no longer highest-weighted.
 */
package com.prilaren.graph.engine;

import com.prilaren.graph.Edge;
import com.prilaren.graph.EdgeSet;
import com.prilaren.graph.Engine;
import com.prilaren.graph.Node;
import com.prilaren.graph.NodeSet;
import com.prilaren.graph.NodeTreeSet;
import com.prilaren.graph.TreeGraph;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

public class ProcessMind
{

    //
    // Instance variables
    //

    private GraphEquationCache funcdb;

    /**
     * Every live entry is here and in the three index maps below; addGraphFunc, addPluginFunc,
     * remove and postSearchMatch change the list and the maps together so they stay consistent.
     */
    private Collection<GraphEquationEntry> graphfuncs; // used to save graph executionpath equations
    private Map<Node, Collection<GraphEquationEntry>> graphfuncsIndexMatchNodes; // index function by involving real nodes
    private Map<Edge, Collection<GraphEquationEntry>> graphfuncsIndexPrioOpsCreate; // index function by priocreateops
    private Map<Edge, Collection<GraphEquationEntry>> graphfuncsIndexPrioOpsDelete; // index function by priodeleteops

    public NodeSet updatedNodes; // updatedNodes from the last round
    public NodeSet roundUpdatedNodes; // updatedNodes from the current round

    /**
     * The index maps are TreeMaps with no comparator, so Node and Edge keys are ordered by their
     * natural ordering and must be Comparable.
     */
    public ProcessMind(GraphEquationCache funcs)
    {
        this.graphfuncs = new ArrayList<GraphEquationEntry>();
        this.graphfuncsIndexMatchNodes = new TreeMap<Node, Collection<GraphEquationEntry>>();
        this.graphfuncsIndexPrioOpsCreate = new TreeMap<Edge, Collection<GraphEquationEntry>>();
        this.graphfuncsIndexPrioOpsDelete = new TreeMap<Edge, Collection<GraphEquationEntry>>();
        this.funcdb = funcs;
        this.updatedNodes = new NodeTreeSet();
        this.roundUpdatedNodes = new NodeTreeSet();
    }

    //
    // Methods
    //

    public GraphEquationEntry addGraphFunc(Node eqNode, List<Node> match, Engine.OperationEdgeSets opsSet, int currentRoundNr)
    {
        GraphEquationEntry newEntry = new GraphEquationEntry();

        // The match list is copied into a TreeSet, so repeated nodes collapse and later changes to
        // the caller's list do not reach the entry.
        newEntry.eqNode = eqNode;
        newEntry.match = new TreeSet<Node>();
        newEntry.match.addAll(match);
        newEntry.updatedNodes = new NodeTreeSet();
        newEntry.prioOpsCreate = new TreeGraph(opsSet.createPrio);
        newEntry.prioOpsDelete =  new TreeGraph(opsSet.deletePrio);

        if (!this.graphfuncs.add(newEntry))
            return null;

        // Each match node maps to this entry, which is how findMatchNodes and getGraphFunc reach
        // it later.
        for(Node matchNode : match)
            this.multiMapPut(this.graphfuncsIndexMatchNodes,matchNode,newEntry);

        for(Edge prioEdge : opsSet.createPrio)
            this.multiMapPut(this.graphfuncsIndexPrioOpsCreate,prioEdge,newEntry);

        for(Edge prioEdge : opsSet.deletePrio)
            this.multiMapPut(this.graphfuncsIndexPrioOpsDelete,prioEdge,newEntry);

        // add updated nodes to track for graphfunc invalidation
        for (EdgeSet eds : new EdgeSet[] { opsSet.create, opsSet.delete, opsSet.createPrio, opsSet.deletePrio })
        {
            for (Edge ed : eds)
            {
                // Standard nodes are skipped; a node kept here is not treated as freshly updated
                // for this entry by isRelevantGraphFunc.
                if (!Engine.isStandardNode(ed.nodeA))
                    newEntry.updatedNodes.add(ed.nodeA);
                if (!Engine.isStandardNode(ed.nodeB))
                    newEntry.updatedNodes.add(ed.nodeB);
            }
        }

        // All three round stamps start at the current round, so a postSearchMatch for this round
        // neither drops the entry nor removes its priority edges.
        newEntry.lastMatchedRound = currentRoundNr;
        newEntry.executedRound = currentRoundNr;
        newEntry.lastHighestMatchRound = currentRoundNr;

        return newEntry;
    }

    /**
     * Plugin entries leave eqNode null, so getGraphFunc never returns them, and the plugin
     * overload of isRelevantGraphFunc finds its own entry by pluginFunc reference instead.
     */
    public GraphEquationEntry addPluginFunc(PluginFunctionality pfunc, List<Node> match, Set<Node> additionalMatch, Engine.OperationEdgeSets opsSet, int currentRoundNr)
    {
        PluginGraphEquationEntry newEntry = new PluginGraphEquationEntry();

        newEntry.pluginFunc = pfunc;
        newEntry.match = new TreeSet<Node>();
        newEntry.match.addAll(match);
        newEntry.match.addAll(additionalMatch);
        newEntry.updatedNodes = new NodeTreeSet();
        newEntry.prioOpsCreate = new TreeGraph(opsSet.createPrio);
        newEntry.prioOpsDelete =  new TreeGraph(opsSet.deletePrio);

        if (!this.graphfuncs.add(newEntry))
            return null;

        for(Node matchNode : match)
            this.multiMapPut(this.graphfuncsIndexMatchNodes,matchNode,newEntry);
        // The additional match nodes are indexed as well, so findMatchNodes also finds this entry
        // from a match made only of those nodes.
        for(Node addMatchNode : additionalMatch)
            this.multiMapPut(this.graphfuncsIndexMatchNodes,addMatchNode,newEntry);

        for(Edge prioEdge : opsSet.createPrio)
            this.multiMapPut(this.graphfuncsIndexPrioOpsCreate,prioEdge,newEntry);

        for(Edge prioEdge : opsSet.deletePrio)
            this.multiMapPut(this.graphfuncsIndexPrioOpsDelete,prioEdge,newEntry);

        // add updated nodes to track for graphfunc invalidation
        for (EdgeSet eds : new EdgeSet[] { opsSet.create, opsSet.delete, opsSet.createPrio, opsSet.deletePrio })
        {
            for (Edge ed : eds)
            {
                if (!Engine.isStandardNode(ed.nodeA))
                    newEntry.updatedNodes.add(ed.nodeA);
                if (!Engine.isStandardNode(ed.nodeB))
                    newEntry.updatedNodes.add(ed.nodeB);
            }
        }

        newEntry.lastMatchedRound = currentRoundNr;
        newEntry.executedRound = currentRoundNr;
        newEntry.lastHighestMatchRound = currentRoundNr;

        return newEntry;
    }

    /**
     * Creates the value set for a key on first use; because it is a HashSet, adding the same value
     * twice under one key stores it once.
     */
    private <K,E> void multiMapPut(Map<K,Collection<E>> map, K key, E value)
    {
        Collection<E> entries = map.get(key);
        if(entries == null)
            map.put(key,entries = new HashSet<E>());
        entries.add(value);
    }

    public boolean isRelevantGraphFunc(Node eqNode, List<Node> match, int currentRoundNr)
    {

        // isRelevant turns false once any covering entry weighs at least as much as this match;
        // isHighestMatch turns false only when one weighs strictly more.
        boolean isRelevant = true;
        GraphEquationEntry processMindEntryMatch = null;
        boolean isHighestMatch = true;
        List<GraphEquationEntry> processEntrys;

        // The candidates are the entries whose match set contains every node of this match;
        // entries that share only some of the nodes are ignored.
        processEntrys = this.findMatchNodes(match);

        if (processEntrys != null && !processEntrys.isEmpty())
        {
            for (GraphEquationEntry processEntry : processEntrys)
            {
                // This is the entry recorded earlier for the same equation on these nodes. It is
                // also compared with itself below, and the equal weighting makes isRelevant false.
                if (processEntry.eqNode != null && processEntry.eqNode.equals(eqNode))
                    processMindEntryMatch = processEntry;

                GraphEquation curEquation = this.funcdb.getByEqNode(eqNode);
                int curWeighting = curEquation.sourceWeighting;

                int entryWeighting = -1;
                if(processEntry instanceof PluginGraphEquationEntry)
                {
                    // Plugin entries are weighted as 1000 plus the variable-node-to-node edge
                    // count of their pattern, while equations use the sourceWeighting from the
                    // cache.
                    entryWeighting = 1000 + ((PluginGraphEquationEntry)processEntry).pluginFunc.getPattern().getVariableNodeToNodeEdgeCount();
                }
                else
                {
                    GraphEquation entryEquation = this.funcdb.getByEqNode(processEntry.eqNode);
                    entryWeighting = entryEquation.sourceWeighting;
                }

                if (curWeighting <= entryWeighting)
                    isRelevant = false;

                if (curWeighting < entryWeighting)
                    isHighestMatch = false;

                // Once all three outcomes are settled, no later entry can change them, so the scan
                // stops.
                if(!isRelevant && processMindEntryMatch != null && !isHighestMatch) break;
            }
        }

        // if an eqNode was match in the past, update its round number
        if (processMindEntryMatch != null)
        {
            // The stamps keep the entry alive through this round's postSearchMatch, and keep its
            // priority edges only while it still has the highest weighting.
            processMindEntryMatch.updateLastMatchRoundNr(currentRoundNr);

            if (isHighestMatch)
                processMindEntryMatch.lastHighestMatchRound = currentRoundNr;

        }

        // search for fresh updatedNodes
        boolean hasUpdatedNode = false;

        // A match node counts as fresh if it changed this round and the earlier entry's own
        // operations did not touch it; with no earlier entry, any changed match node counts.
        if (!this.roundUpdatedNodes.isEmpty())
        {
            for (Node node : match)
            {
                if (this.roundUpdatedNodes.contains(node))
                {
                    if (processMindEntryMatch == null || !processMindEntryMatch.updatedNodes.contains(node))
                    {
                        hasUpdatedNode = true;
                        break;
                    }
                }
            }
        }

        // && binds tighter than ||, so the test reads highest and (new and unrivalled, or fresh
        // update). Example: with weighting 5, an own entry at 5 and a rival at 3, the result is
        // true only if hasUpdatedNode is true; a rival at 7 makes it false whatever else holds.
        if (isHighestMatch && (isRelevant && processMindEntryMatch == null || hasUpdatedNode))
            return true;
        else
            return false;
    }

    public boolean isRelevantGraphFunc(PluginFunctionality pfunc, List<Node> match, int currentRoundNr)
    {

        boolean isRelevant = true;
        PluginGraphEquationEntry processMindEntryMatch = null;
        boolean isHighestMatch = true;
        List<GraphEquationEntry> processEntrys;

        processEntrys = this.findMatchNodes(match);

        if (processEntrys != null && !processEntrys.isEmpty())
        {
            for (GraphEquationEntry processEntry : processEntrys)
            {
                // The own entry is recognised by reference equality of the plugin object, not by
                // equals.
                if (processEntry instanceof PluginGraphEquationEntry && ((PluginGraphEquationEntry) processEntry).pluginFunc == pfunc)
                    processMindEntryMatch = (PluginGraphEquationEntry)processEntry;

                // This match is weighted the same way plugin entries are, so two plugins compare
                // by pattern edge count alone and any plugin scores 1000 above its raw edge count.
                int curWeighting = 1000 + pfunc.getPattern().getVariableNodeToNodeEdgeCount();

                int entryWeighting = -1;
                if(processEntry instanceof PluginGraphEquationEntry)
                {
                    entryWeighting = 1000 + ((PluginGraphEquationEntry)processEntry).pluginFunc.getPattern().getVariableNodeToNodeEdgeCount();
                }
                else
                {
                    GraphEquation entryEquation = this.funcdb.getByEqNode(processEntry.eqNode);
                    entryWeighting = entryEquation.sourceWeighting;
                }

                if (curWeighting <= entryWeighting)
                    isRelevant = false;

                if (curWeighting < entryWeighting)
                    isHighestMatch = false;

                if(!isRelevant && processMindEntryMatch != null && !isHighestMatch) break;
            }
        }

        // if an eqNode was match in the past, update its round number
        if (processMindEntryMatch != null)
        {
            processMindEntryMatch.updateLastMatchRoundNr(currentRoundNr);

            if (isHighestMatch)
                processMindEntryMatch.lastHighestMatchRound = currentRoundNr;

        }

        // search for fresh updatedNodes
        boolean hasUpdatedNode = false;

        if (!this.roundUpdatedNodes.isEmpty())
        {
            for (Node node : match)
            {
                if (this.roundUpdatedNodes.contains(node))
                {
                    if (processMindEntryMatch == null || !processMindEntryMatch.updatedNodes.contains(node))
                    {
                        hasUpdatedNode = true;
                        break;
                    }
                }
            }
        }

        if (isHighestMatch && (isRelevant && processMindEntryMatch == null || hasUpdatedNode))
            return true;
        else
            return false;
    }


    public GraphEquationEntry getGraphFunc(Node eqNode, List<Node> match)
    {
        assert eqNode != null;
        assert match != null;
        assert !match.isEmpty();

        // Scanning the index set of the match node with the fewest entries keeps the search short;
        // the first node is checked in the loop too, so a missing first node returns null before
        // size() is read.
        Node smallestNode = match.get(0);
        Collection<GraphEquationEntry> smallestNodeEntrys = this.graphfuncsIndexMatchNodes.get(smallestNode);

        for(Node matchNode : match)
        {
            Collection<GraphEquationEntry> curEntrys = this.graphfuncsIndexMatchNodes.get(matchNode);
            // If any match node is unindexed, no entry can contain the whole match.
            if(curEntrys == null) return null;
            if(curEntrys.size() < smallestNodeEntrys.size())
            {
                smallestNode =  matchNode;
                smallestNodeEntrys = curEntrys;
            }
        }

        for(GraphEquationEntry entry : smallestNodeEntrys)
        {
            // plugin entries carry no eqNode
            if (eqNode.equals(entry.eqNode) && entry.match.containsAll(match))
                return entry;
        }

        return null;
    }


    public List<GraphEquationEntry> findMatchNodes(List<Node> match)
    {
        assert match != null;
        assert !match.isEmpty();

        List<GraphEquationEntry> res = new ArrayList<GraphEquationEntry>();

        // Picks the smallest candidate set the same way as getGraphFunc.
        Node smallestNode = match.get(0);
        Collection<GraphEquationEntry> smallestNodeEntrys = this.graphfuncsIndexMatchNodes.get(smallestNode);

        for(Node matchNode : match)
        {
            Collection<GraphEquationEntry> curEntrys = this.graphfuncsIndexMatchNodes.get(matchNode);
            // An empty list, not null, means that no entry covers every node.
            if(curEntrys == null) return res;
            if(curEntrys.size() < smallestNodeEntrys.size())
            {
                smallestNode =  matchNode;
                smallestNodeEntrys = curEntrys;
            }
        }

        for(GraphEquationEntry entry : smallestNodeEntrys)
        {
            if (entry.match.containsAll(match))
                res.add(entry);
        }

        return res;
    }

    private boolean remove(GraphEquationEntry entry)
    {
        if (entry == null)
            return false;

        // first the match

        for(Node x : entry.match)
        {
            // Match index sets are kept even when they become empty, and
            // graphfuncsIndexMatchNodes.get returns an empty set for them rather than null.
            this.graphfuncsIndexMatchNodes.get(x).remove(entry);
        }

        // now prioops

        for(Edge x : entry.prioOpsCreate)
        {
            // Empty priority sets are removed, so the key sets from getPrioCreateEdgeSet and
            // getPrioDeleteEdgeSet only hold edges that some live entry still owns. An entry
            // already stripped by postSearchMatch has empty prio sets, so these loops do nothing
            // for it.
            this.graphfuncsIndexPrioOpsCreate.get(x).remove(entry);
            if(this.graphfuncsIndexPrioOpsCreate.get(x).isEmpty())
                this.graphfuncsIndexPrioOpsCreate.remove(x);
        }

        for(Edge x : entry.prioOpsDelete)
        {
            this.graphfuncsIndexPrioOpsDelete.get(x).remove(entry);
            if(this.graphfuncsIndexPrioOpsDelete.get(x).isEmpty())
                this.graphfuncsIndexPrioOpsDelete.remove(x);
        }

        // delete from graphfuncs last
        this.graphfuncs.remove(entry);

        return true;
    }

    public void postSearchMatch(int currentRound)
    {
        // Stale entries are collected first and removed after the loop, because calling remove
        // while iterating graphfuncs would make the loop fail.
        List<GraphEquationEntry> oldEntrys = new ArrayList<GraphEquationEntry>();

        // loop through all entries to find equations to be deleted or just
        // prioops to be removed
        for (GraphEquationEntry entry : this.graphfuncs)
        {

            // DELETE entire equation, if it has not been matched in this round
            if (entry.lastMatchedRound < currentRound)
            {
                // Example with currentRound 4: an entry whose lastMatchedRound is 3 is dropped;
                // one at 4 whose lastHighestMatchRound is 2 stays but loses its priority edges.
                oldEntrys.add(entry);
            }
            else
            {
                // DELETE prioops of equation being matched, but no more with
                // highest prio
                if (entry.lastHighestMatchRound < currentRound)
                {
                    // A heavier match now covers these nodes, so this entry's priority edges are
                    // removed from the indexes while the entry itself stays registered.
                    for(Edge x : entry.prioOpsCreate)
                    {
                        this.graphfuncsIndexPrioOpsCreate.get(x).remove(entry);
                        if(this.graphfuncsIndexPrioOpsCreate.get(x).isEmpty())
                            this.graphfuncsIndexPrioOpsCreate.remove(x);
                    }
                    for(Edge x : entry.prioOpsDelete)
                    {
                        this.graphfuncsIndexPrioOpsDelete.get(x).remove(entry);
                        if(this.graphfuncsIndexPrioOpsDelete.get(x).isEmpty())
                            this.graphfuncsIndexPrioOpsDelete.remove(x);
                    }

                    // Clearing the entry's own sets after unindexing stops a later remove() from
                    // looking up keys that have already been deleted.
                    entry.prioOpsCreate.clear();
                    entry.prioOpsDelete.clear();
                }
            }
        }

        for (GraphEquationEntry oldEntry : oldEntrys)
        {
            this.remove(oldEntry);
        }
    }

    //
    // Override methods
    //

    @Override
    public String toString()
    {
        // Only the entry list and the current round's updated nodes are printed; the indexes and
        // updatedNodes are left out.
        StringBuilder sb = new StringBuilder();
        sb.append("graphfuncs:\n");
        sb.append(this.graphfuncs.toString());
        sb.append("\nroundUpdatedNodes:\n");
        sb.append(this.roundUpdatedNodes.toString());
        return sb.toString();
    }


    //
    // Getter methods
    //

    public GraphEquationCache getGraphEquationCache()
    {
        return this.funcdb;
    }

    public Set<Edge> getPrioCreateEdgeSet()
    {
        // Returns the TreeMap's live key view, so it changes as entries are added, stripped or
        // removed.
        return this.graphfuncsIndexPrioOpsCreate.keySet();
    }

    public Set<Edge> getPrioDeleteEdgeSet()
    {
        // Live key view, the same as getPrioCreateEdgeSet, for the delete-priority index.
        return this.graphfuncsIndexPrioOpsDelete.keySet();
    }


    //
    // Classes
    //

    public static class PluginGraphEquationEntry extends GraphEquationEntry
    {
        /**
         * Identifies the plugin behind this entry; the inherited eqNode stays null.
         */
        public PluginFunctionality pluginFunc;

        @Override
        public String toString()
        {
            StringBuilder sb = new StringBuilder();
            sb
            		.append("{")
            		.append(this.pluginFunc).append("; ")
            		.append(this.match).append("; ")
                    .append(this.updatedNodes).append("; ")
                    .append(this.prioOpsCreate).append("; ")
                    .append(this.prioOpsDelete).append("; ")
                    .append(this.executedRound).append("; ")
                    .append(this.lastHighestMatchRound).append("; ")
                    .append(this.lastMatchedRound)
                    .append("}");
            return sb.toString();
        }
    }

    public static class GraphEquationEntry
    {
        /**
         * Null for plugin entries, so code that dereferences it checks for
         * PluginGraphEquationEntry or null first.
         */
        public Node eqNode;
        public Set<Node> match;
        public EdgeSet prioOpsCreate;
        public EdgeSet prioOpsDelete;
        public NodeSet updatedNodes;
        /**
         * The -1 marks an entry that has not been stamped yet; addGraphFunc and addPluginFunc set
         * it right away, while lastHighestMatchRound and executedRound keep Java's default of 0
         * until then.
         */
        public int lastMatchedRound = -1;
        public int lastHighestMatchRound;
        public int executedRound;

        /**
         * Sets only lastMatchedRound; isRelevantGraphFunc sets lastHighestMatchRound separately,
         * and only when the match is still the heaviest.
         */
        public void updateLastMatchRoundNr(int roundnr)
        {
            this.lastMatchedRound = roundnr;
        }

        @Override
        public String toString()
        {
            StringBuilder sb = new StringBuilder();
            sb
            	.append("{")
                .append(this.eqNode).append("; ")
                .append(this.match).append("; ")
                .append(this.updatedNodes).append("; ")
                .append(this.prioOpsCreate).append("; ")
                .append(this.prioOpsDelete).append("; ")
                .append(this.executedRound).append("; ")
                .append(this.lastHighestMatchRound).append("; ")
                .append(this.lastMatchedRound)
                .append("}");
            return sb.toString();
        }
    }

}
