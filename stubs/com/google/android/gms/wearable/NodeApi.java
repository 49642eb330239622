// Stand-in for Google Play services' NodeApi: the nodes are the other clients connected in this
// process.
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;

import java.util.ArrayList;
import java.util.List;

public class NodeApi {

	/**
	 * Unlike Google Play services, where this result is a Result with getStatus(), this one
	 * carries no status.
	 */
	public static class GetConnectedNodesResult {
		private final List<Node> mNodes;

		GetConnectedNodesResult(List<Node> nodes) {
			mNodes = nodes;
		}

		public List<Node> getNodes() {
			return mNodes;
		}
	}

	public PendingResult<GetConnectedNodesResult> getConnectedNodes(GoogleApiClient client) {
		List<Node> nodes = new ArrayList<Node>();
		for (GoogleApiClient other : GoogleApiClient.getConnectedClients()) {
			if (other != client) {
				nodes.add(new Node(other.getNodeId()));
			}
		}
		return new PendingResult<GetConnectedNodesResult>(new GetConnectedNodesResult(nodes));
	}
}
