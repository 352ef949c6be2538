/*
 * Builds an in-memory element tree from an XmlPullParser and lets callers find nodes, attributes
 * and text by slash-separated tag paths. Given a parser positioned on a start tag, the constructor
 * records the tag name and attributes, then recursively builds one child per nested start tag
 * until its own end tag, so each child consumes its whole subtree. Path lookups split the path
 * into items and walk the children level by level, matching tag names without regard to case;
 * mkNodes does the same walk but creates any missing levels. Iteration visits the direct children
 * in insertion order.
 */
package cz.zalnevia.magent.sync

import org.xmlpull.v1.XmlPullParser

class XmlNode constructor(var mParent: XmlNode? = null, parser:XmlPullParser? = null) : Iterable<XmlNode> {

	// Internal class for iteration through XmlNode

	inner class XmlNodeIterator : Iterator<XmlNode> {
		internal var mCurrent: Int = 0
		override fun next(): XmlNode {
			return this@XmlNode.mChilds[mCurrent++]
		}
		override fun hasNext(): Boolean {
			return mCurrent < this@XmlNode.mChilds.size
		}
	}

	// XmlNode impl

	var mTagName : String? = null
	var mText    : String? = null

	// XmlParser linkage ( called only from XmlParser, therefor internal )

	internal var mAttributes : HashMap<String, String> = HashMap<String, String>()
	internal var mChilds     : ArrayList<XmlNode>  = ArrayList<XmlNode>()

	override fun iterator(): XmlNodeIterator { return XmlNodeIterator() }

	// Parser

	init {
		if( parser != null ) {
			mTagName = parser.name
			val l = parser.attributeCount
			mAttributes = HashMap(l)
			for ( ai in 0 until l ) {
				mAttributes[parser.getAttributeName(ai)] = parser.getAttributeValue(ai)
			}

			// Reads children and text until the closing tag of this node
			while(true) {
				// Each nested start tag is handed to a child constructor, which reads through that
				// child's end tag, so the END_TAG seen here is this node's own. Only the last TEXT
				// event is kept in mText.
				when( parser.next() ) {
					XmlPullParser.START_TAG -> {
						mChilds.add(XmlNode(this, parser))
					}
					XmlPullParser.TEXT -> {
						mText = parser.text
					}
					XmlPullParser.END_TAG  -> {
						break
					}
				}
			}
		}
	}

	fun getNode( items : Array<String>, level : Int ) : XmlNode? {
		if( level < items.size ) {
			for (node in mChilds) {
				// Only the first child whose name matches is followed; if the rest of the path
				// fails under it, null is returned without trying later siblings.
				if (node.mTagName?.equals(items[level], true) == true) {
					return when (level) {
						items.size - 1 -> node
						else           -> node.getNode(items, level + 1)
					}
				}
			}
		}
		return null
	}

	fun mkNodes( items : Array<String>, level : Int ) {
		if( level < items.size ) {
			for( node in mChilds )
				// Assumes every child has a tag name, since a null mTagName makes !! throw.
				if( node.mTagName!!.equals(items[level], true) ) {
					if( level < items.size - 1 ) {
						node.mkNodes(items, level + 1)
					}
					return
				}
			// No child matched this level, so this level and every deeper one are created; for
			// example, items [a, b] on an empty node add a, then b under it.
			val node = XmlNode(this)
			node.mTagName = items[level]
			mChilds.add( node )
			node.mkNodes(items, level + 1)
		}
	}

	// Public

	fun getAttribute( name: String ) : String? {
		return getAttribute(null, name)
	}

	fun getAttribute( path : String?, name: String ) : String? {
		val node = when( path == null ) {
			true  -> this
			else  -> getNode(path)
		}
		return node?.mAttributes?.get(name)
	}

	fun getNode( path : String ) : XmlNode? {
		val pathItems = splitPathItems(path)
		return getNode( pathItems, 0 )
	}

	// Splits the path by '/' and drops trailing empty items

	internal fun splitPathItems( path: String ) : Array<String> {
		// Trailing empty items are dropped and leading ones kept: "a/b/" gives [a, b], "/a" gives
		// ["", a], and "" or "/" give an empty array, so getNode(path) returns null.
		val list = path.split("/".toRegex())
		val arrayList = ArrayList<String>()
		if( list.isNotEmpty() ) {
			var lastParentIndex = -1
			run {
				val ix = list.listIterator(list.size)
				while (ix.hasPrevious()) {
					val el = ix.previous()
					if( el.isNotEmpty() ) { lastParentIndex = ix.nextIndex(); break }
				}
			}
			return if( lastParentIndex != -1 ) list.take(lastParentIndex +1).toTypedArray() else arrayList.toTypedArray()
		}
		return arrayList.toTypedArray()
	}

	fun getAttributeBoolean( path : String, name : String ) : Boolean {
		val v = getAttribute(path, name)
		// Only "true" in any letter case or exactly "1" count as true; a missing node or attribute
		// gives false.
		return v != null && (v.equals("True", true) || v == "1")
	}

	// path - part may be erased by / ended paths etc. (!see splitPathItems!)

	fun getText(path : String) : String? {
		return getNode(path)?.mText
	}

}
