/*
 * Holds one worker's slot capacity and usage, built either from numbers or from the worker's
 * stored JSON. It can render itself back into that same JSON layout. parseJson and asJson share
 * the shape {"slots":{"max":n,"running":n}}, so asJson output fits the JSON constructor.
 */
package tenx.common.ring.common;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;

import tenx.common.utils.Snippets;

public class WorkerSlotState 
{
	private String _name;
	private int _maxSlots;
	private int _filledSlots;
	
	public WorkerSlotState(String name, int maxSlots, int filledSlots)
	{
		setName(name);
		setMaxSlots(maxSlots);
		setFilledSlots(filledSlots);
	}
	
	/**
	 * The name is set first so the missing-slots error can name the worker.
	 */
	public WorkerSlotState(String name, String json) throws JsonProcessingException, IOException
	{
		setName(name);
		Snippets.ThrowIfNullOrEmptyString(json, "json cannot be null or empty");
		parseJson(json);
	}
	
	private void parseJson(String json) throws JsonProcessingException, IOException
	{
		ObjectMapper mapper = new ObjectMapper();
		JsonNode workerDataNode =  mapper.readTree(json);
		
		// path returns a missing node instead of null, so an absent slots key reaches the else
		// branch; max and running are checked to be numeric but not range-checked.
		JsonNode slotsNode = workerDataNode.path(RingConstants.SLOTS);
		if (!slotsNode.isMissingNode())
		{
			JsonNode maxSlotNode = slotsNode.path(RingConstants.SLOTS_MAX);
			Snippets.ThrowIfNotNumericValueNode(maxSlotNode, "max is not a numeric node !");
			_maxSlots = maxSlotNode.asInt();
			
			JsonNode runningSlotNode = slotsNode.path(RingConstants.SLOTS_RUNNING);
			Snippets.ThrowIfNotNumericValueNode(runningSlotNode, "running is not a numeric node !");
			_filledSlots = runningSlotNode.asInt();			
		}
		else
		{
			throw new IllegalStateException("Slots information is missing for the worker : " + _name);
		}
	}
	
	public JsonNode asJson()
	{
		ObjectMapper mapper = new ObjectMapper();
		ObjectNode root = mapper.createObjectNode();
		
		ObjectNode slotsNode = mapper.createObjectNode();
		slotsNode.put(RingConstants.SLOTS_MAX, _maxSlots);
		slotsNode.put(RingConstants.SLOTS_RUNNING, _filledSlots);
		root.set(RingConstants.SLOTS, slotsNode);
		
		return root;
	}

	public String getName() {
		return _name;
	}

	/**
	 * The only validated field: max and filled slots accept any int, including negatives or
	 * running above max.
	 */
	public void setName(String name) {
		Snippets.ThrowIfNullOrEmptyString(name, "name cannot be null or empty!");
		_name = name;
	}

	public int getMaxSlots() {
		return _maxSlots;
	}

	public void setMaxSlots(int maxSlots) {
		_maxSlots = maxSlots;
	}

	public int getFilledSlots() {
		return _filledSlots;
	}

	public void setFilledSlots(int filledSlots) {
		_filledSlots = filledSlots;
	}
}
