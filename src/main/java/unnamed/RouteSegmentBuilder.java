/*
 * Builds a SizeTracker for one segment of a route held as a list of RouteStep objects.
 * findSegmentEnd picks the step that closes the segment; build takes the mode, values, points and
 * next step id from that step, looks up a name and a label along the route edges, and adds in the
 * steps skipped before it. The static points and headings are refilled on every call and passed on
 * to the result.
 */
package unnamed;

public final class RouteSegmentBuilder
{
	private static GeoPoint segmentStart = new GeoPoint();
	private static Route scratchRoute = new Route();

	private static Heading startDirection;
	private static Heading endDirection;
	public RouteSegmentBuilder()
	{
	}

	/**
	 * nextStepId receives the closing step's id if that step is last and its maneuver is defined.
	 * Otherwise it receives the id of the first later step at a different node. When neither
	 * exists, it receives -1.
	 */
	public static SizeTracker build(RouteCursor routecursor, ObjectList objectlist, int startIndex, int modeHint, int stopMode, Holder nextStepId)
	{
		LruCache lrucache = routecursor.cache;
		int values[] = {0, 0, 0};
		GeoPoint endPoint = new GeoPoint();
		GeoPoint startPoint = new GeoPoint();
		Anchor anchor = new Anchor();

		String streetName = "";
		String streetCode = "";

		int segmentEnd = findSegmentEnd(objectlist, startIndex, stopMode);
		RouteStep step = (RouteStep)objectlist.get(segmentEnd);
		boolean last = step.isLast();
		int length = step.getLength(false);
		int lengthAlt = step.getLength(true);
		Mode mode;
		if (last)
		{
			mode = new Mode(2);
			values[0] = step.getValue(0);
			values[1] = step.getValue(1);
			values[2] = values[0];
			routecursor.getEndPoint(endPoint);
			startPoint.set(endPoint);
			nextStepId.value = step.getManeuver().isDefined() ? step.id : -1;
		} else
		{
			step.getStartPoint(startPoint);
			mode = new Mode(step.getModeType(modeHint));
			int next;
			// skip the steps that start at the same node
			for (next = segmentEnd + 1; next < objectlist.size && ((RouteStep)objectlist.get(next)).getNodeIndex(false) == step.getNodeIndex(false); next++)
			{
			}
			nextStepId.value = next < objectlist.size ? ((RouteStep)objectlist.get(next)).id : -1;
			values[0] = step.getValue(0);
			values[1] = step.getValue(1);
			values[2] = step.getValue(2);
			step.getEndPoint(endPoint);
			try
			{
				// If resolving throws, the exception is printed and the default Anchor created
				// above is kept.
				anchor = AnchorResolver.resolve(mode.type, routecursor, step.getNodeIndex(true), step.direction);
			}
			catch (RouteException routeexception)
			{
				routeexception.printStackTrace();
			}
			int node = step.getNodeIndex(false) - 1;
			if (node < 0)
				node = 0;
			StreetInfo street;
			if (node < routecursor.edgeCount() - 1 && (street = lrucache.findStreet(routecursor.edgeAt(node) >> 1, routecursor.edgeAt(node + 1) >> 1)) != null)
			{
				String names[] = street.getNames();
				if (names.length != 0)
					streetName = names[0];
				streetCode = street.getCode();
			}
		}
		// Name and label lookups start at the node reached by the previous step, or at node 0 for
		// the first segment.
		int nameNode = startIndex > 0 ? ((RouteStep)objectlist.get(startIndex - 1)).getNodeIndex(false) : 0;
		int endNode = step.getNodeIndex(false);
		int labelNode = nameNode;
		String name = "";
		String label = "";
		if (nameNode == 0)
		{
			routecursor.getStartPoint(segmentStart);
		} else
		{
			lrucache.getNodePosition(routecursor.edgeAt(nameNode), segmentStart, scratchRoute);
		}
		// continue jumps to the loop condition after nameNode has already advanced, so an edge
		// with no name is skipped. The body runs once even when nameNode already equals endNode.
		do
		{
			int nodeValue = routecursor.edgeAt(nameNode++);
			String primary = lrucache.getName(nodeValue >> 1);
			String alternative = lrucache.getAlternativeName(nodeValue >> 1);
			String chosen;
			if (!primary.equals(""))
			{
				chosen = primary;
			} else
			{
				if (alternative.equals(""))
					continue;
				chosen = alternative;
			}
			name = chosen;
		} while (name.length() == 0 && nameNode < endNode);
		do
		{
			String candidate = lrucache.getLabel(routecursor.edgeAt(labelNode++) >> 1);
			if (!candidate.equals(""))
				label = candidate;
		} while (label.length() == 0 && labelNode < endNode);
		// Steps from startIndex up to the closing step add their third value to the first and
		// third totals, and their lengths to both lengths.
		for (int index = startIndex; index < segmentEnd; index++)
		{
			RouteStep skipped = (RouteStep)objectlist.get(index);
			values[0] += skipped.getValue(2);
			values[2] += skipped.getValue(2);
			length += skipped.getLength(false);
			lengthAlt += skipped.getLength(true);
		}
		if (startDirection == null)
			startDirection = new Heading();
		if (endDirection == null)
			endDirection = new Heading();
		step.getStartDirection(startDirection);
		step.getEndDirection(endDirection);
		return new SizeTracker(mode, anchor, values[0], values[1], values[2], new Size(length * 1000), new Size(lengthAlt * 1000), segmentStart, startPoint, endPoint, startDirection.degrees, endDirection.degrees, step.description, name, label, streetName, streetCode, last);
	}

	/**
	 * Stops at the first step that is last, that has kind or nextKind 5, or that has kind 3 when
	 * stopMode is 3. stopMode 1 returns the starting index, and with no match the result is size -
	 * 1.
	 */
	private static int findSegmentEnd(ObjectList objectlist, int index, int stopMode)
	{
		RouteStep step;
		for (; index < objectlist.size - 1 && !(step = (RouteStep)objectlist.get(index)).isLast(); index++)
		{
			int kind = step.kind;
			int nextKind = step.nextKind;
			if (kind == 5 || nextKind == 5 || stopMode == 1 || stopMode == 3 && kind == 3)
				break;
		}

		return index;
	}
}
