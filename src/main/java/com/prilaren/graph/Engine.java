/*
 * Rewrites a graph database by applying rule graphs until a fixpoint: computeNode copies the part
 * of the database reachable from a node into a working graph, then runs rounds until one neither
 * changes nor expands it, capped at ENGINE_MAX_ROUNDS. In each round, plugin patterns and graph
 * equations are searched in the working graph, and every relevant match adds create and delete
 * edges to four accumulators; applyExecutedOperations then resolves conflicts between them and
 * writes the result into both the database and the working graph. Only when a round changes
 * nothing are expansion equations tried, which replace matched structure with a fresh copy of the
 * equation's target. ProcessMind, shared by all three passes through roundNr, decides which
 * matches are still relevant and supplies extra priority edges.
 */
package com.prilaren.graph;

import com.prilaren.exception.PrilaRenException;
import com.prilaren.graph.engine.GraphEquation;
import com.prilaren.graph.engine.GraphEquationCache;
import com.prilaren.graph.engine.PluginContainer;
import com.prilaren.graph.engine.PluginFunctionality;
import com.prilaren.graph.engine.ProcessMind;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class Engine
{
    /**
     * Limits the number of rounds one computeNode or resumeComputing call may run; each round that
     * reports work uses up one of these, so at most 1024 rounds run.
     */
    private static final int ENGINE_MAX_ROUNDS = 1024;

    /**
     * Holds the full graph; it is read when building patterns and operations, and every applied
     * operation is also written here.
     */
    private Graph graphDatabase;
    /**
     * Working graph that rules are matched against; it is null until computeNode has run.
     */
    private Graph isolatedGraph;

    /**
     * Edge accumulators that gather one round's operations across all matches;
     * applyExecutedOperations empties them after the conflicts are resolved.
     */
    protected Graph createOps;
    protected Graph createOpsPrio;
    protected Graph deleteOps;
    protected Graph deleteOpsPrio;

    /**
     * Acts as a running id counter; addInstanceCopy takes a fresh gnid from it for every copied
     * node, and because it lives on the engine, ids keep increasing across expansions and calls.
     */
    private Node offsetNode;

    private PluginContainer plugins;

    /**
     * Rebuilt from the database on each computeNode call and reused by resumeComputing, so
     * resumeComputing needs an earlier computeNode.
     */
    private GraphEquationCache eqNodeCache;

    /**
     * Recreated at the start of every compute or resume run, so its relevance bookkeeping starts
     * fresh for each run.
     */
    private ProcessMind processMind;

    /**
     * Round counter passed to ProcessMind; it is reset only by computeNode and keeps counting
     * through resumeComputing.
     */
    private int roundNr;

    private Node targetNode;
    /**
     * Guards against re-entry: resumeComputing called while a run is active only records
     * hasChanges instead of starting a nested loop.
     */
    private boolean isRunning;
    /**
     * Reset at the start of each round; a resumeComputing call made during the round sets it,
     * which forces the loop to run another round.
     */
    private boolean hasChanges;

    /**
     * Only the accumulators, id counter and plugin container are built here; the working graph,
     * cache and ProcessMind stay null until computeNode.
     */
    public Engine(Graph db)
    {
        this.graphDatabase = db;

        this.createOps = new TreeGraph();
        this.createOpsPrio = new TreeGraph();
        this.deleteOps = new TreeGraph();
        this.deleteOpsPrio = new TreeGraph();

        this.offsetNode = new Node(42, 0);
        this.plugins = new PluginContainer();

        this.isRunning = false;
    }

    /**
     * Entry point for untyped callers: null raises NullPointerException and any non-Node raises
     * ClassCastException before any state changes.
     */
    public void compute(Object target)
            throws ClassCastException, NullPointerException
    {

        if (target == null) {
            throw new NullPointerException();
        }

        if (target instanceof Node) {
            this.computeNode((Node) target);
        } else
            throw new ClassCastException();
    }

    /**
     * Runs a full computation from scratch for one node; any Exception is rethrown as the
     * unchecked PrilaRenException, and isRunning is cleared on every exit path.
     */
    public void computeNode(Node node)
    {
        this.isRunning = true;

        this.targetNode = node;

        try {
            // The working graph must exist before the cache and the rounds, because every search
            // runs against it.
            this.isolatedGraph = this.isolateGraphByNode(node);

            this.eqNodeCache = new GraphEquationCache(this.graphDatabase);

            this.roundNr = 0;

            processMind = new ProcessMind(this.eqNodeCache);

            int maxIterationCounter = ENGINE_MAX_ROUNDS;

            // Each round that returns true costs one unit of the counter; the first round that
            // returns false ends the loop without spending one.
            while (this.executeComputationRound()) {
                --maxIterationCounter;

                if (maxIterationCounter <= 0) {
                    break;
                }
            }

            // Reaching the cap leaves the counter at 0, so with assertions enabled a run that did
            // not settle within 1024 rounds fails here; the AssertionError is not an Exception and
            // passes through the catch.
            assert maxIterationCounter > 0;
        } catch (Exception e) {
            if (e instanceof PrilaRenException) {
                throw (PrilaRenException) e;
            } else {
                throw new PrilaRenException(e);
            }
        } finally {
            this.isRunning = false;
        }
    }

    /**
     * Continues from the current working graph and cache without isolating again; unlike
     * computeNode, an exception here is printed and not rethrown.
     */
    public void resumeComputing()
    {
        if (this.isRunning) {
            this.hasChanges = true;
            return;
        } else {
            this.isRunning = true;
        }

        processMind = new ProcessMind(this.eqNodeCache);

        int maxIterationCounter = ENGINE_MAX_ROUNDS;

        try {
            while (this.executeComputationRound()) {
                --maxIterationCounter;

                if (maxIterationCounter <= 0) {
                    break;
                }
            }

            assert maxIterationCounter > 0;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            this.isRunning = false;
        }
    }

    /**
     * Matches each plugin pattern in the working graph and lets the plugin write operations into
     * curopset; after each match the buckets are moved into the engine accumulators and emptied,
     * so the next match starts with empty buckets.
     */
    private void runPluginEquationRound(OperationEdgeSets curopset, Graph expand)
    {
        /* plugin functions */
        List<PluginFunctionality> pluginfuncs =
                plugins.getFunctionalityList();

        for (PluginFunctionality functionality : pluginfuncs) {
            // Creates a fresh Search for each plugin, so each plugin pattern is matched against
            // the working graph as it stands at that moment.
            List<List<Node>> nativsearchRes = new Search(expand).find(functionality.getPattern());

            for (List<Node> searchResEntr : nativsearchRes) {
                if (!processMind.isRelevantGraphFunc(functionality, searchResEntr, roundNr)) {
                    continue;
                }

                // Sized by the pattern's variable count and filled in match order; slots beyond
                // the match length stay null.
                Node[] relation = new Node[functionality.getPattern().getVariableNodeCount()];

                for (int vnid = 0; vnid < searchResEntr.size(); ++vnid) {
                    relation[vnid] = searchResEntr.get(vnid);
                }

                NodeSet sharedNodes = new NodeTreeSet();

                // The plugin gets the engine itself, so it can call back into it, for example
                // resumeComputing, which here only sets hasChanges.
                functionality.onMatchFound(this, curopset, relation, sharedNodes);

                processMind.addPluginFunc(functionality, searchResEntr, sharedNodes, curopset, roundNr);

                // Only plugin create edges go through addAllWithStreams; the other three buckets
                // are moved with plain addAll.
                createOps.addAllWithStreams(curopset.create);
                curopset.create.clear();

                deleteOps.addAll(curopset.delete);
                curopset.delete.clear();

                createOpsPrio.addAll(curopset.createPrio);
                curopset.createPrio.clear();

                deleteOpsPrio.addAll(curopset.deletePrio);
                curopset.deletePrio.clear();
            }
        }
    }

    /**
     * Same loop as the plugin round, but the patterns come from equation nodes stored in the
     * database and the operations are read from the rule graph by extractBasicNodeOperations.
     */
    private void runGraphEquationRound(OperationEdgeSets curopset, Graph database, GraphEquationCache eqNodeCache, Graph expand)
            throws Exception
    {
        for (int i = 0; i < eqNodeCache.eqNodeFunctionRelations.length; ++i) {
            GraphEquation curRel = eqNodeCache.eqNodeFunctionRelations[i];

            // The if-edges define what must be present; turning them into a pattern fills
            // relationship with the rule's variable nodes in pattern index order.
            Graph curSourceIfEdges = getAllIfEdges(database, curRel.source);

            List<Node> relationship = new ArrayList<>();
            PatternGraph pg = convertIfEdgesToPatternGraph(curSourceIfEdges, relationship);


            List<List<Node>> searchRes = new Search(expand).find(pg);

            for (List<Node> searchResEntr : searchRes) {

                if (!processMind.isRelevantGraphFunc(curRel.source, searchResEntr, roundNr)) {
                    continue;
                }

                // Row 0 holds the matched working-graph nodes and row 1 the rule variables at the
                // same index; the call below passes row 1 as matches and row 0 as sources.
                Node[][] matchesAndSources = new Node[2][searchResEntr.size()];

                for (int vnid = 0; vnid < searchResEntr.size(); ++vnid) {
                    matchesAndSources[0][vnid] = searchResEntr.get(vnid);
                    matchesAndSources[1][vnid] = relationship.get(vnid);
                }

                extractBasicNodeOperations(curopset, curRel.source, matchesAndSources[1], matchesAndSources[0]);

                // recorded before the operations are cleared, so the entry keeps the nodes it updates
                processMind.addGraphFunc(curRel.source, searchResEntr, curopset, roundNr);

                createOps.addAll(curopset.create);
                curopset.create.clear();

                deleteOps.addAll(curopset.delete);
                curopset.delete.clear();

                createOpsPrio.addAll(curopset.createPrio);
                curopset.createPrio.clear();

                deleteOpsPrio.addAll(curopset.deletePrio);
                curopset.deletePrio.clear();
            }
        }
    }

    /**
     * Tries every expansion equation against the working graph and rewrites each relevant match in
     * place; returns true if at least one match was expanded.
     */
    private boolean runGraphExpansionRound(Graph database, GraphEquationCache eqNodeCache, Graph expand)
            throws Exception
    {
        boolean isExpanded = false;

        for (int i = 0; i < eqNodeCache.eqNodeRelations.length; ++i) {
            GraphEquation curRel = eqNodeCache.eqNodeRelations[i];

            Graph curSourceIfEdges = getAllIfEdges(database, curRel.source);

            List<Node> relationship = new ArrayList<>();
            PatternGraph pg = convertIfEdgesToPatternGraph(curSourceIfEdges, relationship);


            List<List<Node>> searchRes = new Search(expand).find(pg);

            for (List<Node> searchResEntr : searchRes) {
                if (!processMind.isRelevantGraphFunc(curRel.source, searchResEntr, roundNr)) {
                    continue;
                }

                Node[][] matchesAndSources = new Node[2][searchResEntr.size()];

                for (int vnid = 0; vnid < searchResEntr.size(); ++vnid) {
                    matchesAndSources[0][vnid] = searchResEntr.get(vnid);
                    matchesAndSources[1][vnid] = relationship.get(vnid);
                }

                // The two lists are parallel: the matched instance at index i stands for the rule
                // variable at index i.
                replaceWithExpansion(expand, database, curRel.source, curRel.target,
                        new ArrayList<>(Arrays.asList(matchesAndSources[0])),
                        new ArrayList<>(Arrays.asList(matchesAndSources[1])),
                        this.offsetNode);

                isExpanded = true;
            }
        }

        return isExpanded;
    }

    /**
     * Replaces one matched instance of an equation's source with a copy of its target: the matched
     * edges are removed, the target is copied in with fresh nodes, and the edges of each fresh
     * node that corresponds to a matched node are moved onto the matched node, so existing nodes
     * survive with new structure.
     */
    private static void replaceWithExpansion(Graph graph, Graph database, Node eqEdgeFrom, Node eqEdgeTo, List<Node> relationOldInst, List<Node> relationFrom, Node offsetNode)
            throws Exception
    {
        Graph replaceEdges = new TreeGraph();

        Graph fromIfEdges = getAllIfEdges(database, eqEdgeFrom);

        // Drops the edges from ANY to the variables, leaving only the structural edges among
        // source nodes and constants.
        fromIfEdges.removeAll(new NodeToNodeSetGraph(StandardNodes.ANY,
                new NodeTreeSet(fromIfEdges.getNeighbors(StandardNodes.ANY))));

        TreeMap<Node, Node> eqNodesMap = new TreeMap<>();

        // Source nodes with an equivalence chain get their counterpart in the target; each such
        // node must also be in relationFrom, because its index there is used unchecked below.
        for (Node from : fromIfEdges.getNodes()) {
            Node toMatch = findToMatch(database, from);

            if (toMatch != null) {
                eqNodesMap.put(from, toMatch);
            }
        }

        // Substitutes matched instances for rule variables; for example, rule edge (v0, K) with v0
        // matched to n7 gives working edge (n7, K).
        for (Edge fromIfEdge : fromIfEdges) {
            Node a = fromIfEdge.nodeA;
            Node b = fromIfEdge.nodeB;

            int aRelIdx = relationFrom.indexOf(a);
            int bRelIdx = relationFrom.indexOf(b);

            if (aRelIdx > -1) {
                a = relationOldInst.get(aRelIdx);
            }

            if (bRelIdx > -1) {
                b = relationOldInst.get(bRelIdx);
            }

            replaceEdges.add(new Edge(a, b));
        }


        // The target's if-edges, stripped of ANY edges as for the source, form the structure that
        // gets copied in.
        Graph targetPart = getAllIfEdges(database, eqEdgeTo);

        targetPart.removeAll(new NodeToNodeSetGraph(StandardNodes.ANY,
                new NodeTreeSet(targetPart.getNeighbors(StandardNodes.ANY))));

        TreeMap<Node, Node> targetRelation = new TreeMap<>();

        // Fills targetRelation with target rule node to fresh copy; standard nodes are not copied
        // and keep their identity.
        addInstanceCopy(graph, database, targetPart, targetRelation, offsetNode);

        TreeMap<Node, Node> replaceToNewRel = new TreeMap<>();

        // Chains source node to counterpart to fresh copy, giving matched instance to fresh node;
        // for example, n7 to counterpart t1 to copy c3 yields n7 to c3.
        for (Node eqNodesMapKey : eqNodesMap.keySet()) {
            Node oldInst = relationOldInst.get(relationFrom.indexOf(eqNodesMapKey));
            Node newInst = eqNodesMap.get(eqNodesMapKey);

            newInst = targetRelation.get(newInst);

            replaceToNewRel.put(oldInst, newInst);
        }

        // The matched structure must be removed before rewiring, or old and new edges would both
        // remain on the reused nodes.
        graph.removeAll(replaceEdges);

        // Moves each edge of the fresh node onto the old instance; iterating over a copied
        // neighbor set keeps the loop valid while edges are removed.
        for (Node oldInst : replaceToNewRel.keySet()) {
            Node newInst = replaceToNewRel.get(oldInst);

            for (Node newInstNeighbor : new NodeTreeSet(graph.getNeighbors(newInst))) {
                graph.add(new Edge(oldInst, newInstNeighbor));
                graph.remove(new Edge(newInst, newInstNeighbor));
            }
        }
    }

    /**
     * Follows the equivalence chain from, then upper, then lower, then counterpart: zero upper
     * links returns null, and any branching or a missing link throws "Graph appears invalid".
     */
    private static Node findToMatch(Graph graph, Node from)
            throws Exception
    {
        NodeSet eqNodeUpper = graph.getNeighbors(from).with(StandardNodes.EQ_NODE);

        if (eqNodeUpper.isEmpty()) {
            return null;
        }

        if (eqNodeUpper.size() > 1) {
            throw new Exception("Graph appears invalid");
        }

        // The lower node must be reached from the single upper node; any count other than one is
        // rejected.
        NodeSet eqNodeLower = graph.getNeighbors(eqNodeUpper.iterator().next()).with(StandardNodes.EQ_NODE);

        if (eqNodeLower.size() != 1) {
            throw new Exception("Graph appears invalid");
        }

        // Removing EQ_NODE and the upper node must leave exactly one neighbor, which is the
        // counterpart.
        NodeSet match = new NodeTreeSet(graph.getNeighbors(eqNodeLower.iterator().next()));

        match.remove(StandardNodes.EQ_NODE);
        match.remove(eqNodeUpper.iterator().next());

        if (match.size() != 1) {
            throw new Exception("Graph appears invalid");
        }

        return match.iterator().next();
    }

    /**
     * Collects the if-edges of an equation node: for each neighbor filtered by with(ANY), it adds
     * edges to all of that neighbor's neighbors except those filtered by with(EQ_EDGES) or
     * with(EQ_NODE).
     */
    public static TreeGraph getAllIfEdges(Graph graph, Node eqEdgeNode)
    {
        TreeGraph res = new TreeGraph();

        NodeSet anyNodeEdgeNodeNeighbors = graph.getNeighbors(eqEdgeNode).with(StandardNodes.ANY);

        for (Node neighbor : anyNodeEdgeNodeNeighbors) {
            NodeSet ifEdgesTargets = new NodeTreeSet(graph.getNeighbors(neighbor));
            // Both filters use the unreduced neighbor set, so each removal is independent of the
            // other.
            ifEdgesTargets.removeAll(graph.getNeighbors(neighbor).with(StandardNodes.EQ_EDGES));
            ifEdgesTargets.removeAll(graph.getNeighbors(neighbor).with(StandardNodes.EQ_NODE));

            res.addAll(new NodeToNodeSetGraph(neighbor, ifEdgesTargets));
        }

        return res;
    }

    /**
     * Counts the same per-neighbor edges as getAllIfEdges by subtracting the two filtered set
     * sizes, without building a graph.
     */
    public static int countAllIfEdges(Graph graph, Node eqEdgeNode)
    {
        int count = 0;
        int subcount = 0;

        NodeSet anyNodeEdgeNodeNeighbors = graph.getNeighbors(eqEdgeNode).with(StandardNodes.ANY);

        for (Node neighbor : anyNodeEdgeNodeNeighbors) {
            subcount = graph.getNeighbors(neighbor).size();
            subcount -= graph.getNeighbors(neighbor).with(StandardNodes.EQ_EDGES).size();
            subcount -= graph.getNeighbors(neighbor).with(StandardNodes.EQ_NODE).size();

            count += subcount;
        }

        return count;
    }

    /**
     * Copies source into graph: each non-standard node gets a fresh node and its database streams,
     * and every source edge is recreated with endpoints mapped through relation, so copies stay
     * attached to the shared standard nodes.
     */
    protected static void addInstanceCopy(Graph graph, Graph database, Graph source, Map<Node, Node> relation, Node offsetNode)
    {
        NodeSet sourceNodes = source.getNodes();

        for (Node sourceNode : sourceNodes) {
            if (isStandardNode(sourceNode)) {
                continue;
            }

            // postIncrementGnid advances offsetNode, so every copied node gets a distinct gnid.
            Node targetNode = new Node(graph, offsetNode.postIncrementGnid());

            relation.put(sourceNode, targetNode);

            // A null result means the node has no streams and nothing is copied.
            Collection<GraphStream> sourceStreams = database.getStreams().at(sourceNode);

            if (sourceStreams != null) {
                for (GraphStream gs : sourceStreams) {
                    try {
                        graph.getStreams().add(new GraphStream(targetNode, gs.getFormat(), gs.getInputStream(), gs.getOutputStream()));
                    } catch (IOException e) {
                        // A failing stream is skipped alone; the node and its other streams are
                        // still copied.
                        continue;
                    }
                }
            }
        }

        // Endpoints without an entry in relation, which are standard nodes, are kept as they are.
        for (Edge sourceEdge : source) {

            Node a = sourceEdge.nodeA;
            Node b = sourceEdge.nodeB;

            Node aRel = relation.get(a);
            Node bRel = relation.get(b);

            if (aRel != null) {
                a = aRel;
            }

            if (bRel != null) {
                b = bRel;
            }

            graph.add(new Edge(a, b));
        }
    }

    /**
     * Runs one round: plugins, then equations, then ProcessMind's post-match step, then the
     * operations are applied; expansion runs only if nothing changed, and the result is true if
     * either happened.
     */
    private boolean executeComputationRound()
            throws Exception
    {
        // Cleared before the rule passes so that only resume requests made during this round
        // count.
        this.hasChanges = false;

        OperationEdgeSets curopset = new OperationEdgeSets();

        curopset.create = new TreeGraph();
        curopset.createPrio = new TreeGraph();
        curopset.delete = new TreeGraph();
        curopset.deletePrio = new TreeGraph();

        // run plugin rules, extract create / delete edges
        this.runPluginEquationRound(curopset, this.isolatedGraph);

        // run graph rules, extract create / delete edges
        this.runGraphEquationRound(curopset, this.graphDatabase, this.eqNodeCache, this.isolatedGraph);

        // Runs after both searches and before applying, so ProcessMind can add the priority edges
        // read in applyExecutedOperations.
        processMind.postSearchMatch(this.roundNr);

        // apply collected operations
        this.hasChanges |= this.applyExecutedOperations(this.isolatedGraph);

        boolean isExpanded = false;

        // Expansion waits until the rules have settled, so rule operations always take precedence
        // over expansion.
        if (!this.hasChanges) {
            isExpanded = this.runGraphExpansionRound(this.graphDatabase, this.eqNodeCache, this.isolatedGraph);
        }

        ++this.roundNr;

        // The non-short-circuit OR evaluates both flags; true keeps the caller's loop going.
        return isExpanded | this.hasChanges;
    }

    /**
     * Turns a plain graph into a pattern: every non-standard endpoint becomes a variable indexed
     * by first appearance in relationship, and standard nodes act as fixed gnids.
     */
    public static PatternGraph convertGraphToPatternGraph(Graph graph, List<Node> relationship)
            throws Exception
    {
        PatternGraph pg = new PatternGraph();

        for (Edge edge : graph) {

            boolean isNodeAVar = false;
            boolean isNodeBVar = false;

            int varNodeIdNodeA = -1;
            int varNodeIdNodeB = -1;


            // Example: edges (x,y) and (y,TAG) with an empty list give x=0 and y=1, a variable
            // edge 0-1, and variable 1 linked to TAG's gnid.
            if (!isIsolationDelimitationNode(edge.nodeA)) {
                varNodeIdNodeA = relationship.indexOf(edge.nodeA);

                if (varNodeIdNodeA < 0) {
                    varNodeIdNodeA = relationship.size();
                    relationship.add(edge.nodeA);
                }

                isNodeAVar = true;
            }

            if (!isIsolationDelimitationNode(edge.nodeB)) {
                varNodeIdNodeB = relationship.indexOf(edge.nodeB);

                if (varNodeIdNodeB < 0) {
                    varNodeIdNodeB = relationship.size();
                    relationship.add(edge.nodeB);
                }

                isNodeBVar = true;
            }

            // Edges between two standard nodes fall through both branches and are left out of the
            // pattern.
            if (isNodeAVar && isNodeBVar) {
                pg.addVariableNodesEdge(varNodeIdNodeA, varNodeIdNodeB);
                pg.setVariableNodeMatchScopeMoreCount(varNodeIdNodeA, 0);
                pg.setVariableNodeMatchScopeMoreCount(varNodeIdNodeB, 0);
            } else if (isNodeAVar ^ isNodeBVar) {
                if (isNodeAVar) {
                    pg.addVariableNodeToNodeEdge(varNodeIdNodeA, edge.nodeB.getGnid());
                    pg.setVariableNodeMatchScopeMoreCount(varNodeIdNodeA, 0);
                } else {
                    pg.addVariableNodeToNodeEdge(varNodeIdNodeB, edge.nodeA.getGnid());
                    pg.setVariableNodeMatchScopeMoreCount(varNodeIdNodeB, 0);
                }
            }
        }

        return pg;
    }

    /**
     * Variables are exactly the ANY neighbors, appended to relationship in set order; callers pass
     * an empty list, so pattern index equals list index.
     */
    public static PatternGraph convertIfEdgesToPatternGraph(Graph ifedges, List<Node> relationship)
            throws Exception
    {
        // Example: if-edges ANY-a, ANY-b, a-b and b-K give relationship [a, b], a variable edge
        // 0-1 and variable 1 linked to K's gnid.
        NodeSet allAnyNodes = ifedges.getNeighbors(StandardNodes.ANY);

        for (Node anyNode : allAnyNodes) {
            relationship.add(anyNode);
        }

        PatternGraph pg = new PatternGraph(relationship.size());

        for (Edge edge : ifedges) {

            boolean isNodeAVar = false;
            boolean isNodeBVar = false;

            int varNodeIdNodeA = relationship.indexOf(edge.nodeA);
            int varNodeIdNodeB = relationship.indexOf(edge.nodeB);

            // Edges to ANY only mark variables and are not part of the pattern.
            if (edge.nodeA.equals(StandardNodes.ANY) ||
                    edge.nodeB.equals(StandardNodes.ANY)) {
                continue;
            }

            if (varNodeIdNodeA >= 0) {
                isNodeAVar = true;
            }

            if (varNodeIdNodeB >= 0) {
                isNodeBVar = true;
            }

            if (isNodeAVar && isNodeBVar) {
                pg.addVariableNodesEdge(varNodeIdNodeA, varNodeIdNodeB);
            } else if (isNodeAVar ^ isNodeBVar) {
                if (isNodeAVar) {
                    pg.addVariableNodeToNodeEdge(varNodeIdNodeA, edge.nodeB.getGnid());
                } else {
                    pg.addVariableNodeToNodeEdge(varNodeIdNodeB, edge.nodeA.getGnid());
                }
            }
        }

        return pg;
    }

    /**
     * Builds a working graph from the database part reachable from node; it is handed the
     * database's stream collection, and TreeGraph must be an AbstractGraph for the cast to
     * succeed.
     */
    public Graph isolateGraphByNode(Node node)
    {
        Graph isolatedGraph = new TreeGraph();

        ((AbstractGraph) isolatedGraph).setStreams(this.graphDatabase.getStreams());
        _isolateGraphByNodeIterator(isolatedGraph, node, new NodeTreeSet());

        return isolatedGraph;
    }

    /**
     * Recursive depth-first walk that copies every edge leaving a non-standard node and uses
     * previous_nodes to visit each node once.
     */
    private void _isolateGraphByNodeIterator(Graph isolatedGraph, Node current_node, NodeSet previous_nodes)
    {
        if (previous_nodes.contains(current_node)) {
            return;
        }

        previous_nodes.add(current_node);

        // A standard node is marked visited and kept as an edge endpoint, but its edges are not
        // followed, so shared standard nodes do not pull in unrelated parts of the graph.
        if (isIsolationDelimitationNode(current_node)) {
            return;
        }

        NodeSet connectedNodes = this.graphDatabase.getNeighbors(current_node);

        // Edges to already visited nodes are still added; only the recursion stops there.
        for (Node v : connectedNodes) {
            isolatedGraph.add(new Edge(current_node, v));

            this._isolateGraphByNodeIterator(isolatedGraph, v, previous_nodes);
        }
    }

    /**
     * Traversal boundaries are exactly the standard nodes.
     */
    private static boolean isIsolationDelimitationNode(Node node)
    {
        return isStandardNode(node);
    }

    /**
     * Narrower than isStandardNode: only the standard scope counts, not the TAG scope.
     */
    public static boolean isPropertyNode(Node node)
    {
        return node.getGnid().isSubsetOf(StandardNodes.standardNodeScope);
    }

    /**
     * True when the gnid lies in the standard scope or in TAG's scope.
     */
    public static boolean isStandardNode(Node node)
    {
        if (!node.getGnid().isSubsetOf(StandardNodes.standardNodeScope) &&
                !node.getGnid().isSubsetOf(StandardNodes.TAG.getGnid().getScope())
                ) {
            return false;
        }

        return true;
    }

    public void extractBasicNodeOperations(OperationEdgeSets opset, Node edgeEq, Node[] matches, Node[] sources)
    {
        Graph operationResults = new TreeGraph();
        List<Node> targetResults = new ArrayList<Node>();
        List<Node> operationSourceResults = new ArrayList<Node>();

        // The rule is read from its own component in the database, not from the working graph.
        Graph isolatedDB = isolateGraphByNode(edgeEq);

        // operationResults gets an edge from each operation marker, such as CREATE_EDGE, to the
        // link node it hangs on.
        NodeSet edgeEqNeighbors = isolatedDB.getNeighbors(edgeEq).with(StandardNodes.EQ_EDGES);

        for (Node edgeEqNeighbor : edgeEqNeighbors) {
            NodeSet operationNeighbors = isolatedDB.getNeighbors(edgeEqNeighbor);

            for (Node operationNeighbor : operationNeighbors) {
                if (operationNeighbor.equals(edgeEq) || operationNeighbor.equals(StandardNodes.EQ_EDGES)) {
                    continue;
                }

                NodeSet operations = isolatedDB.getNeighbors(operationNeighbor);

                for (Node operation : operations) {
                    if (operation.equals(edgeEqNeighbor)) {
                        continue;
                    }

                    operationResults.add(new Edge(operation, operationNeighbor));
                }
            }

            // only the first EQ_EDGES neighbor is evaluated
            break;
        }
        for (int i = 0; i < matches.length; ++i) {
            NodeSet matchNeighbors = isolatedDB.getNeighbors(matches[i]);

            // only the first EQ_NODE neighbor at each step is followed
            eqNodeSearch:
            for (Node matchNeighbor : matchNeighbors) {
                if (!isolatedDB.contains(new Edge(matchNeighbor, StandardNodes.EQ_NODE))) {
                    continue;
                }

                NodeSet targetNeighbors = isolatedDB.getNeighbors(matchNeighbor);

                for (Node targetNeighbor : targetNeighbors) {
                    if (!isolatedDB.contains(new Edge(targetNeighbor, StandardNodes.EQ_NODE))) {
                        continue;
                    }


                    NodeSet targets = isolatedDB.getNeighbors(targetNeighbor);

                    for (Node target : targets) {
                        if (isolatedDB.contains(new Edge(target, StandardNodes.ANY))) {
                            operationSourceResults.add(target);
                            targetResults.add(sources[i]);

                            break eqNodeSearch;
                        }
                    }

                    break eqNodeSearch;
                }

                break eqNodeSearch;
            }
        }

        // The two arrays stay parallel because each pair is added in one step.
        Node[] tr = targetResults.toArray(new Node[0]);
        Node[] or = operationSourceResults.toArray(new Node[0]);

        interpretBasicNodeOperations(opset, operationResults, tr, or);
    }

    /**
     * For each of the four markers, every link node hanging on it yields its other neighbors as
     * endpoints, which are connected in the matching bucket.
     */
    public void interpretBasicNodeOperations(OperationEdgeSets opset, Graph operation, Node[] target, Node[] operationSource)
    {
        assert target.length == operationSource.length;

        // The order must match opsetarray, so that CREATE_EDGE goes to create, CREATE_EDGE_PRIO to
        // createPrio, and so on.
        Node[] ops =
                {StandardNodes.CREATE_EDGE,
                        StandardNodes.CREATE_EDGE_PRIO,
                        StandardNodes.REMOVE_EDGE,
                        StandardNodes.REMOVE_EDGE_PRIO};
        EdgeSet[] opsetarray = {opset.create, opset.createPrio, opset.delete, opset.deletePrio};

        for (int i = 0; i < ops.length; ++i) {
            NodeSet opLinks = operation.getNeighbors(ops[i]);

            for (Node opLink : opLinks) {
                NodeSet opTargets = new NodeTreeSet(operation.getNeighbors(opLink));

                opTargets.remove(ops[i]);

                connectAndReplace(opTargets, opsetarray[i], target, operationSource);
            }
        }
    }

    /**
     * Adds an edge for every unordered pair of endpoints: 3 endpoints give 3 edges, and fewer than
     * 2 give none.
     */
    private void connectAndReplace(NodeSet opTargets, EdgeSet opSet, Node[] target, Node[] operationSource)
    {
        Node[] opTargetArray = opTargets.toArray(new Node[0]);

        for (int j = 0; j < opTargetArray.length - 1; ++j) {
            for (int k = j + 1; k < opTargetArray.length; ++k) {
                Edge e = new Edge(findTarget(opTargetArray[j], target, operationSource), findTarget(opTargetArray[k], target, operationSource));
                opSet.add(e);
            }
        }
    }

    private Node findTarget(Node q, Node[] target, Node[] operationSource)
    {
        for (int i = 0; i < operationSource.length; ++i) {
            if (operationSource[i].equals(q)) {
                return target[i];
            }
        }

        return q;
    }

    public Graph getDatabase()
    {
        return this.graphDatabase;
    }

    public Graph getWorkingGraph()
    {
        return this.isolatedGraph;
    }

    /**
     * Resolves conflicts, then applies the round's edges to the database and the working graph;
     * returns whether the working graph changed.
     */
    public boolean applyExecutedOperations(Graph isolatedGraph)
    {
        this.createOpsPrio.addAll(processMind.getPrioCreateEdgeSet());
        this.deleteOpsPrio.addAll(processMind.getPrioDeleteEdgeSet());

        // Priority order: priority deletes cancel priority creates, priority creates cancel plain
        // deletes, and plain deletes cancel plain creates; for example, an edge in both createOps
        // and deleteOpsPrio ends up deleted only.
        this.createOpsPrio.removeAll(this.deleteOpsPrio);

        this.deleteOps.removeAll(createOpsPrio);
        this.deleteOps.addAllWithStreams(this.deleteOpsPrio, this.deleteOpsPrio);

        this.createOps.removeAll(this.deleteOps);
        this.createOps.addAllWithStreams(this.createOpsPrio, this.createOpsPrio);

        this.createOpsPrio.clear();
        this.deleteOpsPrio.clear();

        // With nothing to apply, roundUpdatedNodes keeps the previous round's contents.
        if (this.createOps.isEmpty() && this.deleteOps.isEmpty()) {
            return false;
        }

        // Recomputed from the non-standard endpoints of this round's edges so ProcessMind can see
        // which nodes changed.
        processMind.roundUpdatedNodes.clear();

        EdgeSet[] edsa = {this.createOps, this.deleteOps, this.createOpsPrio, this.deleteOpsPrio};

        for (EdgeSet eds : edsa) {
            for (Edge ed : eds) {
                if (!isStandardNode(ed.nodeA)) {
                    processMind.roundUpdatedNodes.add(ed.nodeA);
                }

                if (!isStandardNode(ed.nodeB)) {
                    processMind.roundUpdatedNodes.add(ed.nodeB);
                }
            }
        }

        // The database result is ignored; only changes to the working graph decide whether the
        // round counts as changed.
        this.graphDatabase.addAllWithStreams(this.createOps, this.createOps);
        this.graphDatabase.removeAll(this.deleteOps);

        boolean ret = false;

        ret |= isolatedGraph.addAllWithStreams(this.createOps, this.createOps);
        ret |= isolatedGraph.removeAll(this.deleteOps);


        // Cleared so the next round's accumulators start empty.
        this.createOps.clear();
        this.deleteOps.clear();

        return ret;
    }


    /**
     * Per-match buckets filled by plugins and equation rules; the engine moves them into its own
     * accumulators and empties them after every match.
     */
    public class OperationEdgeSets
    {
        public Graph create;
        public Graph createPrio;
        public Graph delete;
        public Graph deletePrio;
    }
}
