/*
 * Base for leaf elements: every child-related operation, from lookup, counting and iteration to
 * adding, setting and removing, throws NotSupportedException. The message names the operation and
 * the element's getFullName(). Most of these methods are final, so subclasses cannot give a leaf
 * children, while hasChild, iterator and getNumChildren stay overridable.
 */
package com.dranotia.core;

import java.util.Enumeration;

/** 
 * abstract class for terminals
 */

public abstract class TerminalElem extends Element {

    /** 
     * Change whenever internal structure changes incompatably,
     * invalidating any serialized data!
     */
    static final long serialVersionUID = 8825871230342865649L;
    

    /**
     * Both raw getters are package-private and final, so code in this package that reaches a leaf
     * through them always gets NotSupportedException rather than null.
     */
    final Element getChildRaw(String name) throws 
			NoSuchElementException, NotSupportedException {
	throw new NotSupportedException(
			"getChild(" + name + ") not supported on " + 
			getFullName());
    }

    /**
     * Messages for the index variants put the text int after the number, so index 3 reads
     * getChild(3int).
     */
    final Element getChildRaw(int index) throws 
			NoSuchElementException, NotSupportedException {
	throw new NotSupportedException(
			"getChild(" + index + "int" + ") not supported on " + 
			getFullName());
    }

    /**
     * Throws rather than answering false. Because no throws clause is declared here,
     * NotSupportedException must be unchecked, and callers that probe a leaf must catch it.
     */
    public boolean hasChild(String name) {
	throw new NotSupportedException(
			"hasChild(" + name + ") not supported on " + 
			getFullName());
    }

    public boolean hasChild(int index) {
	throw new NotSupportedException(
			"hasChild(" + index + "int" + ") not supported on " + 
			getFullName());
    }

    public final Enumeration getChildren() throws NotSupportedException {
	throw new NotSupportedException(
			"getChildren() not supported on " + 
			getFullName());
    }

    public final Enumeration getChildNames() throws NotSupportedException {
	throw new NotSupportedException(
			"getChildNames() not supported on " + 
			getFullName());
    }

    /**
     * Unlike the other methods, this one throws with no message, so the failing leaf is not named.
     */
    public ElementIterator iterator(boolean allChildren) 
			throws NotSupportedException {
        throw new NotSupportedException();
    }

    public final Element addChild(String name, Element e) 
			throws NotSupportedException {
	throw new NotSupportedException(
			"addChild(" + e + ", " + name + ") not supported on " + 
			getFullName());
    }

    public final Element addChild(int index, Element e) 
			throws NotSupportedException {
	throw new NotSupportedException(
			"addChild(" + e + ", " + index + ") not supported on " + 
			getFullName());
    }

    public final void addChildren(NonterminalElem e) 
			throws NotSupportedException {
	throw new NotSupportedException(
			"addChildren(NonterminalElem) not supported on " + 
			getFullName());
    }

    final void addChildrenTo(NonterminalElem e) throws NotSupportedException {
	throw new NotSupportedException(
			"addChildrenTo(NonterminalElem) not supported on " + 
			getFullName());
    }

    public final Element setChild(String name, Element e) throws 
			NotSupportedException, NoSuchElementException {
	throw new NotSupportedException(
			"setChild(" + e + ", " + name + ") not supported on " + 
			getFullName());
    }

    public final Element setChild(int index, Element e) throws 
			NotSupportedException, NoSuchElementException {
	throw new NotSupportedException(
			"setChild(" + e + ", " + index + ") not supported on " + 
			getFullName());
    }

    public final Element removeChild(String name) 
			throws NotSupportedException, NoSuchElementException {
	throw new NotSupportedException(
			"removeChild(" + name + ") not supported on " + 
			getFullName());
    }

    public final Element removeChild(int index) 
			throws NotSupportedException, NoSuchElementException {
	throw new NotSupportedException(
			"removeChild(" + index + ") not supported on " + 
			getFullName());
    }

    public final void removeChildren() 
			throws NotSupportedException {
	throw new NotSupportedException(
			"removeChildren() not supported on " + 
			getFullName());
    }

    /**
     * Also throws instead of returning 0, so a count of zero cannot be used to detect a leaf.
     */
    public int getNumChildren() throws NotSupportedException {
	throw new NotSupportedException(
			"getNumChildren() not supported on " + 
			getFullName());
    }

}
