/*
 * Loads a service graph from JSON and exposes its actions and authorizations to Java callers. The
 * constructor parses the graph, finds the single service node with its actions and
 * global-placeholder nodes, and writes caller-supplied global values into that shared graph. Each
 * call or authorization then works on a clone wrapped in a GraphEventListenerContainer. Input
 * values are written as nodes, listeners watch for marker edges such as REST_CALL_DONE, FIRE and
 * EXCEPTION, and an Engine is started on a core node. Results and tokens come back through
 * callback interfaces from inside those listeners; call also reports every failure that way, while
 * authorize throws for an unknown API name.
 */
package com.prilaren.userInterface;

import com.prilaren.auth.UriRedirectCallback;
import com.prilaren.auth.UriRedirectListener;
import com.prilaren.auth.UriView;
import com.prilaren.exception.PrilaRenException;
import com.prilaren.exception.MissingPlaceholderException;
import com.prilaren.graph.Edge;
import com.prilaren.graph.Engine;
import com.prilaren.graph.Graph;
import com.prilaren.graph.GraphEventListenerContainer;
import com.prilaren.graph.Node;
import com.prilaren.graph.NodeInfo;
import com.prilaren.graph.NodeSet;
import com.prilaren.graph.NodeTreeSet;
import com.prilaren.graph.PatternGraph;
import com.prilaren.graph.StandardNodes;
import com.prilaren.graph.TreeGraph;
import com.prilaren.graph.event.Event;
import com.prilaren.graph.event.EventListener;
import com.prilaren.logging.LogService;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

/**
 * Represents a REST API described by a service graph.
 */
public class Endpoint {
    /**
     * Shared parsed graph. The constructor writes global placeholder values into it once; call,
     * authorize and WebAuthorization work on clones, so per-call nodes never accumulate here.
     */
    private TreeGraph ess = new TreeGraph();
    /**
     * Reassigned by every call and authorize; extractValue uses it to isolate subgraphs, so it
     * must be the engine of the computation whose results are being read.
     */
    private Engine engine;
    /**
     * Search results for the endpoint pattern; code here reads the first match, index 0 as the
     * service core and index 2 as the global-placeholders node.
     */
    private List<List<Node>> endpointMatchingBatch;

    /**
     * @param jsonInputStream            Stream with the JSON String of the REST graph.
     * @throws PrilaRenException if the JSON can't be read.
     */
    public Endpoint(InputStream jsonInputStream) throws PrilaRenException {
        // Passing null means attachGlobalPlaceholders finds no map and leaves every global
        // placeholder without a value.
        this(jsonInputStream, null);
    }

    /**
     * @param jsonInputStream       Stream with the JSON String of the REST graph.
     * @param globalPlaceholders    Set global placeholder
     * @throws PrilaRenException if the JSON can't be read.
     */
    public Endpoint(InputStream jsonInputStream, Map<String, Object> globalPlaceholders) throws PrilaRenException {
        Scanner s = new Scanner(jsonInputStream, "UTF-8");
        // The \A delimiter matches only at the start of input, so next() returns the whole stream
        // as one token; an empty stream makes Scanner.next throw NoSuchElementException.
        String all = s.useDelimiter("\\A").next();
        s.close();

        try {
            // Replaces the empty initial graph; a parse IOException is rethrown wrapped as
            // PrilaRenException.
            ess = TreeGraph.fromJSONString(all);
        } catch (IOException e) {
            throw new PrilaRenException(e);
        }

        // The first SERVICE neighbour is the service core; it also identifies the user for
        // LogService.
        Node serviceCore = ess.getNeighbors(StandardNodes.SERVICE).first();
        LogService.setUserId(serviceCore);

        // The assert only runs with assertions enabled; otherwise extra matches are silently
        // ignored and get(0) is used.
        endpointMatchingBatch = ess.search(generateEndpointPattern());
        assert endpointMatchingBatch.size() == 1;

        Node globalPlaceholderNode = endpointMatchingBatch.get(0).get(2);
        try {
            // Neighbours of the global-placeholders node tagged GLOBAL_PLACEHOLDER are the
            // individual placeholders, each with a KEY child naming it.
            NodeSet sharedRoot = this.ess.getNeighbors(globalPlaceholderNode).with(StandardNodes.GLOBAL_PLACEHOLDER);
            for (Node d : sharedRoot) {
                // Writes into this.ess itself rather than a clone, so these values are seen by
                // every later call and authorization.
                this.attachGlobalPlaceholders(d, globalPlaceholders, this.ess);
            }
        } catch (MissingPlaceholderException e) {
            throw new PrilaRenException(e);
        }
    }

    /**
     * Executes an API Call<p>
     * Result is returned in <i>callbacks</i> <br>
     * <strong> onSuccess(Map<String, Object> data)</strong> is called for a success. <br>
     * <strong> onError(PrilaRenException exception)</strong> for an error.
     *
     * @param name               name for Action
     * @param localPlaceholders  local Placeholders
     * @param callbacks              Callbackhandler with the <i>EndpointCallResponseListener</i> Interface
     */
    public void call(String name, Map<String, Object> localPlaceholders, EndpointCallResponseListener callbacks) {
        // Everything runs in one try, so failures, including an action name that matches nothing,
        // are logged and reported through callbacks.onError instead of being thrown.
        try {
            // This local clone shadows the field; placeholders, listeners and engine changes stay
            // in it, while the catch block deliberately reads the unmodified this.ess.
            final TreeGraph ess = this.ess.clone();
            Node tmp = null;
            // The first ACTION neighbour whose string equals name wins; if none matches,
            // actionWithKeys stays null.
            for (Node a : ess.getNeighbors(StandardNodes.ACTION)) {
                if (NodeInfo.getString(a).equals(name)) {
                    tmp = a;
                    break;
                }
            }
            final Node actionWithKeys = tmp;

            // The action's first INPUTS child groups both INPUT and LOCAL_PLACEHOLDER nodes; an
            // empty iterator throws NoSuchElementException, which the catch reports.
            final Node inputsWithKeyNode = ess.getNeighbors(actionWithKeys).with(StandardNodes.INPUTS).iterator().next();

            NodeSet inputsWithKey = ess.getNeighbors(inputsWithKeyNode).with(StandardNodes.INPUT);
            NodeSet placeholdersWithKey = ess.getNeighbors(inputsWithKeyNode).with(StandardNodes.LOCAL_PLACEHOLDER);

            // Merging lets both kinds receive values from localPlaceholders by the same KEY
            // lookup.
            inputsWithKey.addAll(placeholdersWithKey);

            for (Node d : inputsWithKey) {
                // Keys absent from the map, or mapped to null, leave their node with no value.
                attachPlaceholders(d, localPlaceholders, ess);
            }

            GraphEventListenerContainer gelc = new GraphEventListenerContainer(ess);

            // Fires when the engine adds the edge from this action to REST_CALL_DONE.
            final EventListener doneListener = new EventListener(new TreeGraph(new Edge(actionWithKeys, StandardNodes.REST_CALL_DONE)), null) {
                @Override
                public void on(Event e) {

                    // The trigger edge is removed from the cloned graph before reading results.
                    ess.remove(new Edge(actionWithKeys, StandardNodes.REST_CALL_DONE));
                    Graph tempDatabase = e.getGraph();

                    Node outputsNode = tempDatabase.getNeighbors(actionWithKeys).with(StandardNodes.OUTPUTS).iterator().next();

                    NodeSet outputs = tempDatabase.getNeighbors(outputsNode).with(StandardNodes.OUTPUT);

                    Map<String, Object> response = new HashMap<>();
                    for (Node output : outputs) {
                        // Each OUTPUT node's KEY string becomes a response key; a repeated key
                        // overwrites the earlier value.
                        String outputKey = NodeInfo.getString(tempDatabase.getNeighbors(output).with(StandardNodes.KEY).iterator().next());

                        Object value = extractValue(output, tempDatabase);
                        response.put(outputKey, value);
                    }

                    callbacks.onSuccess(response);
                }
            };
            gelc.addEventListener(doneListener);
            // Registered before compute so exceptions the engine records during computation reach
            // the same callbacks.
            addErrorListener(gelc, callbacks);

            engine = new Engine(gelc);
            // Computation starts at the action node; results arrive only via the listeners
            // registered above.
            engine.compute(actionWithKeys);
        } catch (Exception e) {
            // Builds "key: value, " pairs for the error log, keeping the trailing separator; a
            // null map gives an empty string.
            StringBuilder placeholderBuilder = new StringBuilder();
            if (localPlaceholders != null)
            for (Map.Entry<String, Object> entry : localPlaceholders.entrySet()) {
                placeholderBuilder.append(entry.getKey()).append(": ").append(entry.getValue()).append(", ");
            }
            Node serviceCore = this.ess.getNeighbors(StandardNodes.SERVICE).first();
            // The user id is the segment after the first dot in the service core's string form,
            // e.g. "x.abc.y" gives "abc".
            String userId = serviceCore.toString().split("\\.")[1];

            try {
                // A failure to send the log is ignored so the caller's onError still runs.
                LogService.sendError(userId, e, "Action Name: " + name +
                        " \nLocalPlaceholders: " + placeholderBuilder.toString() +
                        " \nGraph: " + this.ess.toJSONString());
            } catch (IOException ignored) { }

            // PrilaRenException is passed on as-is; any other exception is wrapped.
            if (e instanceof PrilaRenException)
                callbacks.onError((PrilaRenException) e);
            else
                callbacks.onError(new PrilaRenException(e));
        }
    }

    /**
     * Convert outputs node with elements structure into java object.
     */
    private Object extractValue(Node core, Graph graph) {
        // A non-null scalar stored by storeUnknown means the node is a leaf and is returned
        // directly.
        Object res = NodeInfo.popUnknown(core);
        if (res == null) {
            // A node with neither a scalar nor an ELEMENTS child yields null.
            Node elementsNode = graph.getNeighbors(core).with(StandardNodes.ELEMENTS).first();
            if (elementsNode == null) {
                return null;
            }

            // PROPERTY_KEY children mean a map; otherwise the elements are read as a list, so an
            // elements node with no children comes back as an empty list.
            NodeSet properties = graph.getNeighbors(elementsNode).with(StandardNodes.PROPERTY_KEY);

            if (properties.isEmpty()) {
                // List
                List<Object> result = new ArrayList<>();
                Node indexNode = graph.getNeighbors(elementsNode).with(NodeInfo.getNodeFromIndex(0)).first();
                // Walks indexes 0, 1, 2 and stops at the first missing one; nodes with indexes 0,
                // 1 and 3 yield a two-item list and index 3 is never read.
                for (int ctr = 0; indexNode != null; ctr++, indexNode = graph.getNeighbors(elementsNode).with(NodeInfo.getNodeFromIndex(ctr)).first()) {
                    Node value = graph.getNeighbors(indexNode).with(StandardNodes.VALUE).first();
                    // Each element's VALUE node is converted recursively, so nested lists and maps
                    // come back as nested Java collections.
                    result.add(extractValue(value, graph));
                }
                res = result;
            } else {
                // Map
                Map<String, Object> result = new HashMap<>();
                for (Node property : properties) {
                    String key = NodeInfo.getString(property);
                    Node value = graph.getNeighbors(property).with(StandardNodes.VALUE).first();
                    result.put(key, extractValue(value, graph));
                }
                res = result;
            }
            // After conversion the elements edge and the subgraph isolated from elementsNode by
            // the current engine are removed from graph.
            graph.remove(new Edge(core, elementsNode));
            Graph removeable = engine.isolateGraphByNode(elementsNode);
            graph.removeAllWithStreams(removeable);
            return res;
        } else {
            return res;
        }
    }

    /**
     * Reads the node's KEY string and attaches the matching value from placeholders; a null map,
     * an absent key or a null value leaves the node untouched.
     */
    private void attachPlaceholders(Node d, Map<String, Object> placeholders, Graph tempDatabase) throws MissingPlaceholderException {
        Node key = tempDatabase.getNeighbors(d).with(StandardNodes.KEY).iterator().next();
        String keyName = NodeInfo.getString(key);

        if (placeholders != null && placeholders.containsKey(keyName)) {
            // Get value
            Object value = placeholders.get(keyName);
            if (value != null) {
                attachValue(d, value, tempDatabase);
            }
        }
    }

    /**
     * Same lookup as attachPlaceholders, used by the constructor on the shared graph.
     */
    private void attachGlobalPlaceholders(Node d, Map<String, Object> placeholders, TreeGraph ess) throws MissingPlaceholderException {
        Node key = ess.getNeighbors(d).with(StandardNodes.KEY).iterator().next();
        String keyName = NodeInfo.getString(key);

        if (placeholders != null && placeholders.containsKey(keyName)) {
            // Get value
            Object value = placeholders.get(keyName);
            if (value != null) {
                attachValue(d, value, ess);
            }
        }
    }

    /**
     * Encodes a Java value as graph nodes: lists and maps get an elements node tagged
     * ELEMENTS_VALUES, and any other value is stored as a scalar on d.
     */
    private void attachValue(Node d, Object value, Graph graph) {
        if (value instanceof List) {
            // Unchecked cast; items may themselves be lists or maps and are encoded recursively
            // below.
            List<Object> values = (List<Object>) value;
            Node elementsNode = graph.getFreshNode();
            graph.add(new Edge(d, elementsNode));
            graph.add(new Edge(elementsNode, StandardNodes.ELEMENTS_VALUES));

            for (int i = 0; i < values.size(); i++) {
                Object val = values.get(i);

                Node elementNode = graph.getFreshNode();
                Node valueNode = graph.getFreshNode();
                // The index node records the position, e.g. ["a","b"] gives element nodes with
                // indexes 0 and 1, each with a value node holding "a" or "b".
                Node index = NodeInfo.getNodeFromIndex(i);
                graph.add(new Edge(elementsNode, elementNode));
                graph.add(new Edge(elementNode, index));
                graph.add(new Edge(elementNode, valueNode));
                graph.add(new Edge(valueNode, StandardNodes.VALUE));

                attachValue(valueNode, val, graph);
            }
        } else if (value instanceof Map) {
            Node elementsNode = graph.getFreshNode();
            graph.add(new Edge(d, elementsNode));
            graph.add(new Edge(elementsNode, StandardNodes.ELEMENTS_VALUES));

            Map<String, Object> values = (Map<String, Object>) value;
            for (Map.Entry<String, Object> entry : values.entrySet()) {

                Node propKey = graph.getFreshNode();
                graph.add(new Edge(elementsNode, propKey));
                graph.add(new Edge(propKey, StandardNodes.PROPERTY_KEY));
                // Each PROPERTY_KEY node stores the map key as its string; its VALUE child holds
                // the encoded entry value.
                NodeInfo.storeString(propKey, entry.getKey());

                Node valueNode = graph.getFreshNode();
                graph.add(new Edge(propKey, valueNode));
                graph.add(new Edge(valueNode, StandardNodes.VALUE));

                attachValue(valueNode, entry.getValue(), graph);
            }
        } else {
            NodeInfo.storeUnknown(d, value);
        }
    }

    /**
     * Variable 0 must touch SERVICE and connect to variable 1, tagged ACTIONS, and to variable 2,
     * tagged GLOBAL_PLACEHOLDERS; exceptions while building are ignored and the pattern built so
     * far is returned.
     */
    private PatternGraph generateEndpointPattern() {
        PatternGraph p = new PatternGraph();
        try {
            p.addVariableNodeToNodeEdge(0, StandardNodes.SERVICE);
            p.addVariableNodesEdge(0, 1);
            p.addVariableNodeToNodeEdge(1, StandardNodes.ACTIONS);
            p.addVariableNodesEdge(0, 2);
            p.addVariableNodeToNodeEdge(2, StandardNodes.GLOBAL_PLACEHOLDERS);
        } catch (Exception e) {
            // Ignore
        }
        return p;
    }

    /**
     * Use this method to Authorize against an API.
     *
     * @param apiName            Exact name for API.
     * @param openURICaller      Extend this interface to open an URI for user Authorization.
     * @param uriRedirectListener Extend this interface to receive the redirecting of the Authorization.
     * @param tokenCB            The accessToken is handed through this interface.
     */
    public void authorize(String apiName, UriView openURICaller, UriRedirectListener uriRedirectListener, AccessTokenCallback tokenCB) {
        // Works on a clone so the authorization edges and listeners never reach the shared graph.
        Graph tempDatabase = ess.clone();
        GraphEventListenerContainer gelc = new GraphEventListenerContainer(tempDatabase);

        // Looks in the first AUTHORIZATIONS node for an AUTHORIZATION whose string equals apiName;
        // the first match wins.
        Node authorizationsNode = gelc.getNeighbors(StandardNodes.AUTHORIZATIONS).first();
        Node authorizationCore = null;
        for (Node authNode : gelc.getNeighbors(authorizationsNode).with(StandardNodes.AUTHORIZATION)) {
            String name = NodeInfo.getString(authNode);
            if (name.equals(apiName)) {
                authorizationCore = authNode;
                break;
            }
        }

        // Unlike call, an unknown API name is thrown to the caller rather than sent to a callback.
        if (authorizationCore == null)
            throw new PrilaRenException("API not found for authentication");
        // The AUTHORIZE edge marks which authorization the engine should run.
        gelc.add(new Edge(authorizationCore, StandardNodes.AUTHORIZE));

        // oucCore links the authorization to a URL node; the listener below reads the URL string
        // from oucURL when a FIRE edge appears on oucCore.
        final Node oucCore = gelc.getFreshNode();
        final Node oucURL = gelc.getFreshNode();
        gelc.add(new Edge(oucCore, authorizationCore));
        gelc.add(new Edge(oucCore, oucURL));
        gelc.add(new Edge(oucCore, StandardNodes.AUTHORIZATION_CALL));
        gelc.add(new Edge(oucURL, StandardNodes.URL));


        final UriRedirectCallback authRedirectListener = new AuthRedirectListener(gelc, authorizationCore);

        gelc.addEventListener(new EventListener(new TreeGraph(new Edge(oucCore, StandardNodes.FIRE)), null) {
            @Override
            public void on(Event e) {

                // The redirect callback is handed over only when the URL is about to be opened, so
                // redirects are routed into this clone's graph.
                uriRedirectListener.create(authRedirectListener);

                String url = NodeInfo.getString(oucURL);
                openURICaller.open(url);
                // The FIRE edge is removed after handling.
                e.getGraph().remove(new Edge(oucCore, StandardNodes.FIRE));

            }
        });

        // tcbCore, tagged TOKEN_CALLBACK, holds the AUTHORIZATION_ANSWER node whose string is
        // passed to tokenCB when FIRE appears on tcbCore.
        final Node tcbCore = gelc.getFreshNode();
        final Node tcbToken = gelc.getFreshNode();

        gelc.add(new Edge(tcbCore, tcbToken));
        gelc.add(new Edge(tcbCore, StandardNodes.TOKEN_CALLBACK));
        gelc.add(new Edge(tcbToken, StandardNodes.AUTHORIZATION_ANSWER));

        gelc.addEventListener(new EventListener(new TreeGraph(new Edge(tcbCore, StandardNodes.FIRE)), null) {
            @Override
            public void on(Event e) {
                String token = NodeInfo.getString(tcbToken);
                tokenCB.onToken(token);

                e.getGraph().remove(new Edge(tcbCore, StandardNodes.FIRE));
            }
        });

        // The engine starts at the service core from the constructor's match, not at the
        // authorization node.
        Node epCore = endpointMatchingBatch.get(0).get(0);
        engine = new Engine(gelc);
        engine.compute(epCore);
        // Login is started only after the listeners and engine are in place, so the events it
        // triggers are observed.
        gelc.add(new Edge(authorizationCore, StandardNodes.AUTHORIZATION_START_LOGIN));
    }

    /**
     * Feeds redirect URIs from the platform back into an authorization's graph and supplies the
     * pattern the redirect must match.
     */
    private class AuthRedirectListener implements UriRedirectCallback {
        private GraphEventListenerContainer database;
        private Node authorizationCore;

        public AuthRedirectListener(GraphEventListenerContainer gelc, Node authorizationCore) {
            database = gelc;
            this.authorizationCore = authorizationCore;
        }

        @Override
        public void onCall(String uri) {
            Node uriNode = database.getFreshNode();

            // The URI node is linked and tagged before the received marker is added, so the node
            // is complete when that marker appears.
            database.add(new Edge(authorizationCore, uriNode));
            database.add(new Edge(uriNode, StandardNodes.AUTHORIZATION_URI_REDIRECT));

            NodeInfo.storeString(uriNode, uri);
            database.add(new Edge(authorizationCore, StandardNodes.AUTHORIZATION_URI_REDIRECT_RECEIVED));

        }

        @Override
        public String getUriPattern() {
            // The pattern is the string stored on the authorization's first
            // AUTHORIZATION_URI_REDIRECT_PATTERN neighbour.
            Node redirectpatternNode = database.getNeighbors(authorizationCore).with(StandardNodes.AUTHORIZATION_URI_REDIRECT_PATTERN).first();
            return NodeInfo.getString(redirectpatternNode);
        }
    }

    /**
     * Turns an exception recorded in the graph into an onError call: the bytes written to the
     * stream at (exception node, EXCEPTION) are read back with Java deserialization.
     */
    private void addErrorListener(final GraphEventListenerContainer gelc, final ErrorCallback callbacks) {
        final EventListener exceptionListener = new EventListener(new NodeTreeSet(StandardNodes.EXCEPTION), null) {
            @Override
            public void on(Event e) {
                Node exceptionNode = gelc.getNeighbors(StandardNodes.EXCEPTION).first();
                try {
                    // The cast requires the engine to have bound a ByteArrayOutputStream there;
                    // any other type throws ClassCastException, which is wrapped and reported.
                    ByteArrayOutputStream exceptionStream = (ByteArrayOutputStream) gelc.getStreams().at(exceptionNode, StandardNodes.EXCEPTION).getOutputStream();
                    // convert ByteArrayOutputStream to ByteArrayInputStream
                    ByteArrayInputStream bais = new ByteArrayInputStream(exceptionStream.toByteArray());
                    ObjectInputStream ois = new ObjectInputStream(bais);
                    Exception ex = (Exception) ois.readObject();
                    // Rethrowing sends the deserialized exception and any read failure through the
                    // same catch, so both reach callbacks.onError.
                    throw ex;
                } catch (Exception e1) {
                    if (e1 instanceof PrilaRenException)
                        callbacks.onError((PrilaRenException) e1);
                    else
                        callbacks.onError(new PrilaRenException(e1));
                }
            }
        };
        gelc.addEventListener(exceptionListener);
    }

    /**
     * Use this method to directly create an WebAuthorization
     *
     * @param apiName            Exact name for API.
     * @param openURICaller      Extend this interface to open an URI for user Authorization.
     * @param uriRedirectListener Extend this interface to receive the redirecting of the Authorization.
     * @param tokenCB            The accessToken is handed through this interface.
     */
    public WebAuthorization createWebAuthorization(String apiName, UriView openURICaller, UriRedirectListener uriRedirectListener, AccessTokenCallback tokenCB) {
        // Setup and engine start happen in the WebAuthorization constructor; login begins only
        // when openLogin is called.
        return new WebAuthorization(apiName, openURICaller, uriRedirectListener, tokenCB);
    }

    /**
     * Splits authorization into two steps: the constructor prepares a cloned graph and starts the
     * engine, and openLogin starts the login; failures go to the token callback instead of being
     * thrown.
     */
    public class WebAuthorization {
        private final String mApiName;
        private final UriView mOpenURICaller;
        private final UriRedirectListener mUriRedirectListener;
        private final AccessTokenCallback mTokenCB;
        /**
         * Clone of the shared graph owned by this authorization, kept so openLogin can add edges
         * to it later.
         */
        private final GraphEventListenerContainer mGraph;
        private Engine mEngine;
        /**
         * Stays null when the constructor reported an error before finding the authorization.
         */
        private Node mAuthorizationCore;

        protected WebAuthorization(String apiName, UriView openURICaller, UriRedirectListener uriRedirectListener, AccessTokenCallback tokenCB) {
            mApiName = apiName;
            mOpenURICaller = openURICaller;
            mUriRedirectListener = uriRedirectListener;
            mTokenCB = tokenCB;

            Graph tempDatabase = ess.clone();
            mGraph = new GraphEventListenerContainer(tempDatabase);

            try {
                Node authorizationsNode = mGraph.getNeighbors(StandardNodes.AUTHORIZATIONS).first();
                Node authorizationCore = null;
                for (Node authNode : mGraph.getNeighbors(authorizationsNode).with(StandardNodes.AUTHORIZATION)) {
                    String name = NodeInfo.getString(authNode);
                    // Authorization nodes without a string are skipped rather than compared.
                    if (name != null && name.equals(mApiName)) {
                        authorizationCore = authNode;
                        break;
                    }
                }

                if (authorizationCore == null) {
                    throw new PrilaRenException("API not found for authentication");
                }

                mAuthorizationCore = authorizationCore;
                mGraph.add(new Edge(mAuthorizationCore, StandardNodes.AUTHORIZE));

                final Node oucCore = mGraph.getFreshNode();
                final Node oucURL = mGraph.getFreshNode();
                mGraph.add(new Edge(oucCore, mAuthorizationCore));
                mGraph.add(new Edge(oucCore, oucURL));
                mGraph.add(new Edge(oucCore, StandardNodes.AUTHORIZATION_CALL));
                mGraph.add(new Edge(oucURL, StandardNodes.URL));

                final UriRedirectCallback authRedirectListener = new AuthRedirectListener(mGraph, mAuthorizationCore);

                // The redirect callback is registered at construction, before any URL is opened.
                mUriRedirectListener.create(authRedirectListener);
                mGraph.addEventListener(new EventListener(new TreeGraph(new Edge(oucCore, StandardNodes.FIRE)), null) {
                    @Override
                    public void on(Event e) {
                        String url = NodeInfo.getString(oucURL);
                        mOpenURICaller.open(url);
                        e.getGraph().remove(new Edge(oucCore, StandardNodes.FIRE));
                    }
                });

                final Node tcbCore = mGraph.getFreshNode();
                final Node tcbToken = mGraph.getFreshNode();

                mGraph.add(new Edge(tcbCore, tcbToken));
                mGraph.add(new Edge(tcbCore, StandardNodes.TOKEN_CALLBACK));
                mGraph.add(new Edge(tcbToken, StandardNodes.AUTHORIZATION_ANSWER));

                mGraph.addEventListener(new EventListener(new TreeGraph(new Edge(tcbCore, StandardNodes.FIRE)), null) {
                    @Override
                    public void on(Event e) {
                        String token = NodeInfo.getString(tcbToken);
                        mTokenCB.onToken(token);

                        e.getGraph().remove(new Edge(tcbCore, StandardNodes.FIRE));
                    }
                });

                // tokenCB also receives engine exceptions, since AccessTokenCallback is passed
                // where an ErrorCallback is expected.
                addErrorListener(mGraph, tokenCB);

                Node epCore = endpointMatchingBatch.get(0).get(0);
                mEngine = new Engine(mGraph);
                mEngine.compute(epCore);
            } catch (Exception e) {
                Node serviceCore = ess.getNeighbors(StandardNodes.SERVICE).first();
                String userId = serviceCore.toString().split("\\.")[1];

                try {
                    LogService.sendError(userId, e, "Authentication API Name: " + apiName +
                            " \nGraph: " + ess.toJSONString());
                } catch (IOException ignored) { }

                if (e instanceof PrilaRenException)
                    tokenCB.onError((PrilaRenException) e);
                else
                    tokenCB.onError(new PrilaRenException(e));
            }
        }

        public void openLogin() {
            // Adding this edge to the already computed graph starts the login flow.
            mGraph.add(new Edge(mAuthorizationCore, StandardNodes.AUTHORIZATION_START_LOGIN));
        }
    }
}
