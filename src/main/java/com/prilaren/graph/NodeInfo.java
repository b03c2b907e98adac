package com.prilaren.graph;

import com.prilaren.exception.PrilaRenException;
import com.prilaren.gnid.Gnid;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * Keeps one typed value per node as a stream whose format node names the type, so a node can hold
 * values of several types at once.
 */
public class NodeInfo
{
	/**
	 * JSON parser that is normally used.
	 */
	public final static JSONParser parser = new JSONParser();
	
	/**
	 * Takes a Node N and converts it to its index Integer.
	 * @param node the node that the integer index is going to be pulled from
	 * @return an integer index of the node passed in
	 */
	public static int getIndexFromNode(Node node)
	{
		// Larger identifiers are narrowed to an int here.
		return node.getGnid().getIdentifier().intValue();
	}
	
	/**
	 * Takes an index and converts it to a Node
	 * @param i Integer index to be converted to a node
	 * @return a new Node in the scope of StandardNodes.INDEX
	 */
	public static Node getNodeFromIndex(int i)
	{
		return new Node(new Gnid(StandardNodes.INDEX.getGnid().getScope(), i));
	}
	
	/**
	 * Takes a Node N and finds the GraphStream S where (N, Graph.INTEGER_TYPE, ...) = S. Returns the integer at the end
	 * @param node the node that we are trying to pull an integer from
	 * @return the graph stream value 
	 */
	public static Long getInteger(Node node)
	{
		GraphStream stream = node.getGraph().getStreams().at(node, StandardNodes.INTEGER_TYPE);
		if (stream == null)
			return null;
		try
		{
			// Rewinding first lets repeated reads start from the beginning of the value instead of
			// where the last read stopped.
			stream.getInputStream().reset();
			return stream.readLong();
		}
		catch (IOException e)
		{
			throw new PrilaRenException(e.getMessage(), e);
		}
	}
	
	/**
	 * Takes a Node N and finds the GraphStream S where (N, Graph.INTEGER_TYPE, ...) = S. It destroys the current stream 
	 * then adds the new value to be stored
	 * @param node the object that we are trying to pull the integer from
	 * @param value the value we need to add
	 */
	public static void storeInteger(Node node, Long value)
	{
		try
		{
			// addForced replaces any earlier integer of this node. The value takes 8 bytes,
			// big-endian by ByteBuffer default, so 5 becomes 00 00 00 00 00 00 00 05. A null value
			// throws NullPointerException on unboxing.
			node.getGraph().getStreams().addForced(new GraphStream(node, StandardNodes.INTEGER_TYPE, ByteBuffer.allocate(    
					8).putLong(value)));
		}
		catch (IOException e)
		{
			throw new PrilaRenException(e.getMessage(), e);
		}
	}
	
	/**
	 * Takes a Node N and finds the GraphStream S where (N, Graph.NUMBER_TYPE, ...) = S. Returns the double at the end
	 * @param node the node that we are trying to pull the double from
	 * @return the graph stream value
	 */
	public static Double getDouble(Node node)
	{
		GraphStream stream = node.getGraph().getStreams().at(node, StandardNodes.NUMBER_TYPE);
		if (stream == null)
			return null;
		try
		{
			stream.getInputStream().reset();
			return stream.readDouble();
		}
		catch (IOException e)
		{
			throw new PrilaRenException(e.getMessage(), e);
		}
	}
	
	/**
	 * Takes a Node N and finds the GraphStream S where (N, Graph.NUMBER_TYPE, ...) = S. It destroys the current stream 
	 * then adds the new value to be stored
	 * @param node the object that we are trying to pull the real number from
	 * @param value the value we need to add
	 */
	public static void storeDouble(Node node, Double value)
	{
		try
		{
			node.getGraph().getStreams().addForced(
					new GraphStream (node, StandardNodes.NUMBER_TYPE, ByteBuffer.allocate(8).putDouble(value))); 
		}
		catch (IOException e)
		{
			throw new PrilaRenException(e.getMessage(), e);
		}
	}
	
	/**
	 * Takes a Node N and finds the GraphStream S where (N, Graph.STRING_TYPE, ...) = S. Returns the String at the end
	 * @param node the node that we are trying to pull the string from
	 * @return a String
	 */
	public static String getString(Node node)
	{
		GraphStream stream = node.getGraph().getStreams().at(node, StandardNodes.STRING_TYPE);
		if (stream == null)
			return null;
		try
		{
			stream.getInputStream().reset();
			return stream.readString();
		}
		catch (IOException e)
		{
			throw new PrilaRenException(e.getMessage(), e);
		}
	}

	/**
	 * 	Takes a Node N and finds the GraphStream S where (N, Graph.STRING_TYPE, ...) = S. It destroys the current stream 
	 * then adds the new value to be stored
	 */
	public static void storeString(Node node, String value)
	{

		try
		{
			node.getGraph().getStreams().addForced(new GraphStream(node, StandardNodes.STRING_TYPE, value));
		}
		catch (IOException e)
		{
			throw new PrilaRenException(e.getMessage(), e);
		}
	}

	/**
	 * Takes a Node N and finds the GraphStream S where (N, Graph.BOOLEAN_TYPE, ...) = S. Returns the Boolean at the end
	 */
	public static Boolean getBoolean(Node node)
	{
		GraphStream stream = node.getGraph().getStreams().at(node, StandardNodes.BOOLEAN_TYPE);
		if (stream == null)
			return null;
		try
		{
			stream.getInputStream().reset();
			return stream.readBoolean();
		}
		catch (IOException e)
		{
			throw new PrilaRenException(e.getMessage(), e);
		}
	}

	/**
	 * 	Takes a Node N and finds the GraphStream S where (N, Graph.BOOLEAN_TYPE, ...) = S. It destroys the current stream 
	 * then adds the new value to be stored
	 */
	public static void storeBoolean(Node node, Boolean value)
	{
		try
		{
			// True is stored as the single byte 1 and false as 0; a null value throws
			// NullPointerException on unboxing.
			node.getGraph().getStreams().addForced(
					new GraphStream(node, StandardNodes.BOOLEAN_TYPE, ByteBuffer.allocate(1).put((byte) (value ? 1 : 0)))); 
		}
		catch (IOException e)
		{
			throw new PrilaRenException(e.getMessage(), e);
		}
	}

	/**
	 * 	Takes a Node N and finds the GraphStream S where (N, Graph.OBJECT_TYPE, ...) = S. Returns the object at the end
	 */
	public static JSONObject getJSONObject(Node node)
	{
		GraphStream stream = node.getGraph().getStreams().at(node, StandardNodes.OBJECT_TYPE);
		if (stream == null)
			return null;
		try
		{
			// JSON text that is not an object parses fine and then throws ClassCastException here,
			// which is not wrapped.
			return (JSONObject) parser.parse(stream.readString());
		}
		catch (ParseException e)
		{
			throw new PrilaRenException("Parsing of the JSONObject attached to " + node.toString() + " failed");
		}
		catch (IOException e)
		{
			throw new PrilaRenException(e.getMessage(), e);
		}
	}

	/**
	 * 	Takes a Node N and finds the GraphStream S where (N, Graph.OBJECT_TYPE, ...) = S. It destroys the current stream 
	 * then adds the new value to be stored
	 */
	public static void storeJSONObject(Node node, JSONObject value)
	{
		try
		{
			// Stored as the JSON text of the object.
			node.getGraph().getStreams().
			addForced(new GraphStream(node, StandardNodes.OBJECT_TYPE, value.toString()));
		}
		catch (IOException e)
		{
			throw new PrilaRenException(e.getMessage(), e);
		}
	}
	
	/**
	 * 	Takes a Node N and finds the GraphStream S where (N, Graph.ARRAY_TYPE, ...) = S. Returns the list at the end
	 */
	public static JSONArray getJSONArray(Node node)
	{
		GraphStream stream = node.getGraph().getStreams().at(node, StandardNodes.ARRAY_TYPE);
		if (stream == null)
			return null;
		try
		{
			return (JSONArray) parser.parse(stream.readString());
		}
		catch (ParseException e)
		{
			throw new PrilaRenException("Parsing of the JSONArray attached to " + node.toString() + " failed");
		}
		catch (IOException e)
		{
			throw new PrilaRenException(e.getMessage(), e);
		}
	}

	/**
	 * 	Takes a Node N and finds the GraphStream S where (N, Graph.ARRAY_TYPE, ...) = S. It destroys the current stream 
	 * then adds the new value to be stored
	 */
	public static void storeJSONArray(Node node, JSONArray value)
	{
		try
		{
			node.getGraph().getStreams().addForced(
					new GraphStream(node, StandardNodes.ARRAY_TYPE, value.toString())); 
		}
		catch (IOException e)
		{
			throw new PrilaRenException(e.getMessage(), e);
		}
	}
	
	/**
	 * 	Takes a Node N and finds the GraphStream S where (N, Graph.FILE_TYPE, ...) = S. Returns the file connected to
	 * that node
	 * @param node the node we wish to retrieve the input stream from
	 * @return the inputstream connected to the node N, where (N, Graph.FILE_TYPE, ...) = S
	 */
	public static InputStream getInputStream(Node node)
	{
		GraphStream stream = node.getGraph().getStreams().at(node, StandardNodes.FILE_TYPE);
		if (stream == null)
			return null;
		try
		{
			return stream.getInputStream();
		}
		catch (IOException e)
		{
			throw new PrilaRenException(e.getMessage(), e);
		}
	}

	/**
	 * 	Takes a Node N and finds the GraphStream S where (N, Graph.FILE_TYPE, ...) = S. It destroys the current file
	 * stream then adds the new value to be stored
	 */
	public static void storeInputStream(Node node, InputStream inputStream)
	{
		// This GraphStream constructor declares no IOException, so nothing needs wrapping.
		node.getGraph().getStreams().addForced(new GraphStream(node, StandardNodes.FILE_TYPE, inputStream, null));
	}

	/**
	 * Tests all of the filetypes and returns the one stored in the node
	 */
	public static Object getUnknown(Node node)
	{
		// The first type found wins, so a node holding both an integer and a string returns the
		// integer.
		Object o = getInteger(node);
		if (o == null)
			o = getDouble(node);
		if (o == null)
			o = getString(node);
		if (o == null)
			o = getBoolean(node);
		if (o == null)
			o = getJSONObject(node);
		if (o == null)
			o = getJSONArray(node);
		if (o == null)
			o = getInputStream(node);
		return o;
	}

	/**
	 * Gets an unknown type but also removes the value that was stored before
	 */
	public static Object popUnknown(Node node)
	{
		Object o = getUnknown(node);
		// Removes every stream of the node, not only the one that was returned.
		node.getGraph().getStreams().remove(node);
		return o;
	}
	
	/**
	 * Checks the type of the unknown object and then stores it in the appropriate method
	 */
	public static void storeUnknown(Node node, Object o)
	{
		// Only Integer and Long become integers; Short, Float, BigDecimal and other numbers go
		// through doubleValue, so a Short 3 reads back as the Double 3.0. Any other object is
		// stored as its toString text, and a null o throws NullPointerException.
		if(o instanceof Integer)
			storeInteger(node, ((Integer)o).longValue());
		else if(o instanceof Long)
			storeInteger(node, (Long)o);
		else if(o instanceof Number)
			storeDouble(node, ((Number)o).doubleValue());
		else if(o instanceof Boolean)
			storeBoolean(node, (Boolean)o);
		else if(o instanceof JSONObject)
			storeJSONObject(node, (JSONObject)o);
		else if(o instanceof JSONArray)
			storeJSONArray(node, (JSONArray)o);
		else if(o instanceof InputStream)
			storeInputStream(node, (InputStream)o);
		else
			storeString(node, o.toString());
	}

	/**
	 * Checks if the node is a tag
	 */
	public static boolean isTag(Node node)
	{
		return node.getGnid().isSubsetOf(StandardNodes.TAG.getGnid().getScope());
	}
}
