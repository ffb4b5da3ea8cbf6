package com.lanvino.common.controller.analytics.generic.xml;

import java.util.ArrayList;
import java.util.List;

/**
 * An element of the analytics report template: name, attributes, template text and children.
 * The real text is filled in when the report is built.
 */
public class AnalyticsTreeNode {

	private final String mElementName;
	private AnalyticsTreeNode mParent;
	private final List<AnalyticsTreeNode> mChildren = new ArrayList<AnalyticsTreeNode>();
	private final List<AnalyticsAttributeData> mAttributes = new ArrayList<AnalyticsAttributeData>();
	private String mTemplateData;
	private String mRealData;
	private boolean mIsCDATA;

	public AnalyticsTreeNode(String aElementName, AnalyticsTreeNode aParent) {
		mElementName = aElementName;
		mParent = aParent;
		if (aParent != null) {
			aParent.mChildren.add(this);
		}
	}

	public String getElementName() {
		return mElementName;
	}

	public AnalyticsTreeNode getParent() {
		return mParent;
	}

	public List<AnalyticsTreeNode> getChildren() {
		return mChildren;
	}

	public List<AnalyticsAttributeData> getAtributesList() {
		return mAttributes;
	}

	public void addAttribute(AnalyticsAttributeData aAttribute) {
		mAttributes.add(aAttribute);
	}

	public String getTemplateData() {
		return mTemplateData;
	}

	public void setTemplateData(String aTemplateData) {
		mTemplateData = aTemplateData;
	}

	public String getRealData() {
		return mRealData;
	}

	public void setRealData(String aRealData) {
		mRealData = aRealData;
	}

	public boolean isCDATA() {
		return mIsCDATA;
	}

	public void setIsCDATA(boolean aIsCDATA) {
		mIsCDATA = aIsCDATA;
	}

	/**
	 * First direct child with the given element name, or null.
	 */
	public AnalyticsTreeNode getChildByName(String aName) {
		for (AnalyticsTreeNode child : mChildren) {
			if (child.mElementName.equals(aName)) {
				return child;
			}
		}
		return null;
	}

	/**
	 * Depth-first search of this node and its descendants for the first one whose text or one of
	 * whose attributes carries the template value; null when none does.
	 */
	public AnalyticsTreeNode findNodeByTemplateValue(String aTemplateValue) {
		if (aTemplateValue.equals(mTemplateData)) {
			return this;
		}
		for (AnalyticsAttributeData attribute : mAttributes) {
			if (aTemplateValue.equals(attribute.getTemplateValue())) {
				return this;
			}
		}
		for (AnalyticsTreeNode child : mChildren) {
			AnalyticsTreeNode found = child.findNodeByTemplateValue(aTemplateValue);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	public void removeFromParent() {
		if (mParent != null) {
			mParent.mChildren.remove(this);
			mParent = null;
		}
	}

	/**
	 * Adds a deep copy of this node (template values only) to the parent, right after this node.
	 */
	public void duplicateInParent() {
		if (mParent != null) {
			AnalyticsTreeNode copy = copyTo(null);
			copy.mParent = mParent;
			mParent.mChildren.add(mParent.mChildren.indexOf(this) + 1, copy);
		}
	}

	private AnalyticsTreeNode copyTo(AnalyticsTreeNode aParent) {
		AnalyticsTreeNode copy = new AnalyticsTreeNode(mElementName, aParent);
		copy.mTemplateData = mTemplateData;
		copy.mIsCDATA = mIsCDATA;
		for (AnalyticsAttributeData attribute : mAttributes) {
			copy.mAttributes.add(new AnalyticsAttributeData(attribute.getName(), attribute.getTemplateValue()));
		}
		for (AnalyticsTreeNode child : mChildren) {
			child.copyTo(copy);
		}
		return copy;
	}
}
