/*
 * Presents a CoverageModel as an immutable Swing tree rooted at a Coverage node with Read Data,
 * Samples and Amplicons branches. Under Read Data, each read lists its samples and each of those
 * lists its amplicons; under Samples, each sample lists its amplicons; amplicons are leaves. The
 * inner Children class computes children lazily per parent node. It caches both the child id list
 * and the Node objects built from it, so repeated tree queries return the same Node instances.
 */
package com.melsato.amplicons.view.computation.coverage;

import com.melsato.F1;
import com.melsato.ui.tree.AbstractTreeModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.tree.TreePath;

public class CoverageTreeModel extends AbstractTreeModel {

	/**
	 * Root of the tree; its parent is the NONE sentinel.
	 */
	private static final Node COVERAGE = new Node(Node.Type.Coverage, Node.NONE, "Coverage");
	private static final String READS = "Read Data";
	private static final String SAMPLES = "Samples";
	private static final String AMPLICONS = "Amplicons";
	/**
	 * Shared second-tier nodes. Their order matches the Coverage child ids, and the Coverage node
	 * creator indexes into this array by position.
	 */
	private static final Node[] SECOND_TIER_NODES = new Node[] {
			new Node(Node.Type.Reads, COVERAGE, READS),
			new Node(Node.Type.Samples, COVERAGE, SAMPLES),
			new Node(Node.Type.Amplicons, COVERAGE, AMPLICONS)
	};

	private final CoverageModel coverageModel;
	private final Children children = new Children();

	public CoverageTreeModel(final CoverageModel coverageModel) {
		this.coverageModel = coverageModel;
	}

	@Override
	public Object getRoot() {
		return COVERAGE;
	}

	@Override
	public Object getChild(final Object parent, final int childIndex) {
		assert parent instanceof Node;
		final Node parentNode = (Node) parent;
		// Reads the node list cached by getChildren, which holds values only for a parent whose
		// child count has already been asked for. getChildCount or isLeaf must therefore have run
		// for this parent first.
		return children.getChildrenAsNode(parentNode).get(childIndex);
	}

	@Override
	public int getChildCount(final Object parent) {
		return children.getChildCount(parent);
	}

	@Override
	public boolean isLeaf(final Object node) {
		// Asking for the count fills the caches, so every node checked here gets its children
		// computed.
		return getChildCount(node) == 0;
	}

	@Override
	public void valueForPathChanged(final TreePath treePath, final Object node) {
		// No need to receive event since the tree is immutable
	}

	/**
	 * Two dispatch tables are keyed by the parent's type: childrenCreators yields child ids, and
	 * childNodeCreators turns one id into a Node. Both caches are keyed by Node, which keeps
	 * Object identity equality, so a cached result is found only for the same Node instance.
	 */
	private class Children {

		private final Map<Node.Type, F1<Object, List<String>>> childrenCreators = new EnumMap<Node.Type, F1<Object, List<String>>>(
				Node.Type.class);
		private final Map<Node.Type, F1<CreatorContext, Node>> childNodeCreators = new EnumMap<Node.Type, F1<CreatorContext, Node>>(
				Node.Type.class);
		private final Map<Node, List<String>> childListCache = new HashMap<Node, List<String>>(100);
		private final Map<Node, List<Node>> childListNodeCache = new HashMap<Node, List<Node>>(100);

		private Children() {
			childrenCreators.put(Node.Type.Coverage, new F1<Object, List<String>>() {
				@Override
				public List<String> call(final Object parent) {
					return Arrays.asList(SECOND_TIER_NODES[0].getId(), SECOND_TIER_NODES[1].getId(), SECOND_TIER_NODES[2].getId());
				}
			});
			childrenCreators.put(Node.Type.Reads, new F1<Object, List<String>>() {
				@Override
				public List<String> call(final Object parent) {
					return coverageModel.getReads();
				}
			});
			childrenCreators.put(Node.Type.Samples, new F1<Object, List<String>>() {
				@Override
				public List<String> call(final Object parent) {
					return coverageModel.getSamples();
				}
			});
			childrenCreators.put(Node.Type.Amplicons, new F1<Object, List<String>>() {
				@Override
				public List<String> call(final Object parent) {
					return coverageModel.getAmplicons();
				}
			});
			childrenCreators.put(Node.Type.Read, new F1<Object, List<String>>() {
				@Override
				public List<String> call(final Object parent) {
					final Node parentNode = (Node) parent;
					return coverageModel.getSamples(parentNode.getId());
				}
			});
			childrenCreators.put(Node.Type.Sample, new F1<Object, List<String>>() {
				@Override
				public List<String> call(final Object parent) {
					final Node parentNode = (Node) parent;
					// The sample's parent tells which branch it sits in; see
					// getAmpliconsUnderSampleNode.
					return getAmpliconsUnderSampleNode(coverageModel, parentNode);
				}
			});
			childrenCreators.put(Node.Type.Amplicon, new F1<Object, List<String>>() {
				@Override
				public List<String> call(final Object parent) {
					return Collections.emptyList();
				}
			});

			childNodeCreators.put(Node.Type.Coverage, new F1<CreatorContext, Node>() {
				@Override
				public Node call(final CreatorContext context) {
					return SECOND_TIER_NODES[context.getIndex()];
				}
			});
			childNodeCreators.put(Node.Type.Reads, new F1<CreatorContext, Node>() {
				@Override
				public Node call(final CreatorContext context) {
					// Read, Sample and Amplicon nodes under the top-level branches get NONE as
					// parent, which marks them as not nested under a read.
					return new Node(Node.Type.Read, Node.NONE, context.getId());
				}
			});
			childNodeCreators.put(Node.Type.Samples, new F1<CreatorContext, Node>() {
				@Override
				public Node call(final CreatorContext context) {
					return new Node(Node.Type.Sample, Node.NONE, context.getId());
				}
			});
			childNodeCreators.put(Node.Type.Amplicons, new F1<CreatorContext, Node>() {
				@Override
				public Node call(final CreatorContext context) {
					return new Node(Node.Type.Amplicon, Node.NONE, context.getId());
				}
			});
			childNodeCreators.put(Node.Type.Sample, new F1<CreatorContext, Node>() {
				@Override
				public Node call(final CreatorContext context) {
					// Amplicons under a sample take the sample's parent. Under Read Data they
					// carry the read node, and under Samples they carry NONE.
					return new Node(Node.Type.Amplicon, context.getParentNode().getParent(), context.getId());
				}
			});
			childNodeCreators.put(Node.Type.Read, new F1<CreatorContext, Node>() {
				@Override
				public Node call(final CreatorContext context) {
					// Samples under a read keep that read node as parent, which later restricts
					// their amplicons to that read.
					return new Node(Node.Type.Sample, context.getParentNode(), context.getId());
				}
			});
			// Amplicon id lists are always empty, so createChildNodes never reaches this creator.
			childNodeCreators.put(Node.Type.Amplicon, new F1<CreatorContext, Node>() {
				@Override
				public Node call(final CreatorContext context) {
					assert false : "Node must report a child size of zero. See getChildCount.";
					return Node.NONE;
				}
			});
		}

		public List<String> getChildren(final Object parent) {
			assert parent instanceof Node;
			final Node parentNode = (Node) parent;

			// Both caches are filled together on the first request. Later calls reuse the stored
			// lists without asking the model again.
			if (!childListCache.containsKey(parentNode)) {
				childListCache.put(parentNode, childrenCreators.get(parentNode.getType()).call(parentNode));
				childListNodeCache.put(parentNode, createChildNodes(parentNode, childListCache.get(parentNode)));
			}
			return childListCache.get(parentNode);
		}

		public List<Node> getChildrenAsNode(final Node parentNode) {
			return childListNodeCache.get(parentNode);
		}

		public int getChildCount(final Object parent) {
			return getChildren(parent).size();
		}

		private Node createChild(final CreatorContext creatorContext) {
			return childNodeCreators.get(creatorContext.getParentNode().getType()).call(creatorContext);
		}

		private List<Node> createChildNodes(final Node parentNode, final Collection<String> childIds) {
			final List<Node> createdChildren = new ArrayList<Node>(childIds.size());
			int index = 0;
			for (final String id : childIds) {
				// index counts positions in the id list; only the Coverage creator uses it, to
				// pick the matching second-tier node.
				createdChildren.add(children.createChild(new CreatorContext(parentNode, id, index++)));
			}
			return Collections.unmodifiableList(createdChildren);
		}
	}

	/**
	 * Chooses the amplicon query from the sample node's parent. NONE, compared by identity, gives
	 * every amplicon for the sample, while a read node narrows the query to that read and sample.
	 * Example: sample s1 under read r1 calls getAmplicons("r1", "s1").
	 */
	public static List<String> getAmpliconsUnderSampleNode(final CoverageModel coverageModel, final Node sample) {
		return sample.getParent().equals(Node.NONE) ? coverageModel.getAmplicons(sample.getId()) : coverageModel
				.getAmplicons(sample.getParent().getId(), sample.getId());
	}

	private static class CreatorContext {
		private final Node parentNode;
		private final String id;
		private final int index;

		CreatorContext(final Node parentNode, final String id, final int index) {
			this.parentNode = parentNode;
			this.id = id;
			this.index = index;
		}

		public Node getParentNode() {
			return parentNode;
		}

		public String getId() {
			return id;
		}

		public int getIndex() {
			return index;
		}
	}
}
