package com.ibm.de.pheuch.nrxdoc;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import netrexx.lang.Rexx;
import netrexx.lang.RexxParse;

/** 
 * 
 * 	<p>
 *	Describes a class member (field) definition.
 *	</p><p>
 *	The parsed information available in a <code>PropertyDefinition</code>
 *	that has been returned by <code>Parser</code> contains:
 *	</p><ul>
 *	<li><code>Rexx name</code><br>
 *		the name of the field</li>
 *	<li><code>Rexx source</code><br>
 *		the source of the field definition, only stripped</li>
 *	<li><code>Comment kommentar</code><br>
 *		a <code>Comment</code> instance; this is the comment of the
 *		field</li>
 *	<li><code>Rexx typ</code><br>
 *		the type of the field</li>
 *	<li><code>ClassDefinition owner</code><br>
 *		the class this field belongs to</li>
 *	<li><code>Rexx options</code><br>
 *		this entry is taken from the last <code>properties</code>
 *		keyword and is uppercased by the Parser</li>
 *	</ul>
 *	<p>
 *	Type and modifiers are taken by reflection from <code>javaField</code>.
 *	</p>
 *
 **/

public class PropertyDefinition  implements com.ibm.de.pheuch.utils.Comparable {

	protected  Rexx name;
	protected  Rexx source;
	protected  Comment kommentar;
	protected  Rexx options;
	protected  Rexx typ;
	protected  ClassDefinition owner;
	protected  Field javaField;
	private static final  char nameTypeTemplate[]  = new char [] {'v', '\'', '=', '\'', 'v'};
	private static final  Rexx one=new Rexx(1);

	public  PropertyDefinition(ClassDefinition owner, Rexx name, Rexx options, Comment kommentar) throws NrxDocException {
		Rexx parts[]=null;
		Rexx tempName=null;
		Rexx tempType=null;

		this.kommentar = kommentar;
		this.options = options;
		source = name.strip();
		this.owner = owner;
		name = name.space(new Rexx((byte) 0));
		name = name.strip();
		parts = new Rexx[2];
		RexxParse.parse(name,nameTypeTemplate,parts);
		tempName = parts[0];
		tempType = parts[1];
		this.name = tempName;
		typ = tempType;
		this.owner.addProperty(this);
		javaField = this.owner.findField(Rexx.toString(this.name));
		return;
	}

	public Rexx getName() {
		return name;
	}

	public Rexx getSource() {
		return source;
	}

	public Rexx getTypName() {
		Rexx nn=null;

		nn = getFullTypName();
		nn = nn.substr(nn.lastpos(new Rexx('.')).OpAdd(null,one));
		return nn;
	}

	public Rexx getFullTypName() {
		Class tc=null;

		tc = javaField.getType();
		if (tc.isArray()) {
			tc = tc.getComponentType();
			return Rexx.toRexx(tc.getName()).OpCc(null,Rexx.toRexx("[]"));
		}
		return Rexx.toRexx(tc.getName());
	}

	public Rexx getOptions() {
		return options;
	}

	public ClassDefinition getClassDefintion() {
		return owner;
	}

	public Class getTypClass() {
		Class tc=null;

		tc = javaField.getType();
		return tc;
	}

	public Comment getComment() {
		return kommentar;
	}

	public boolean lessEqual(com.ibm.de.pheuch.utils.Comparable x) {
		return (name.OpLtEq(null,((PropertyDefinition)x).name));
	}

	public boolean equal(com.ibm.de.pheuch.utils.Comparable x) {
		return (name.OpEqS(null,((PropertyDefinition)x).name));
	}

	public boolean isStatic() {
		int tmod=0;

		tmod = javaField.getModifiers();
		return (Modifier.isStatic(tmod));
	}

	public boolean isNative() {
		int tmod=0;

		tmod = javaField.getModifiers();
		return (Modifier.isNative(tmod));
	}

	public boolean isPrivate() {
		int tmod=0;

		tmod = javaField.getModifiers();
		return (Modifier.isPrivate(tmod));
	}

	public boolean isProtected() {
		int tmod=0;

		tmod = javaField.getModifiers();
		return (Modifier.isProtected(tmod));
	}

	public boolean isPublic() {
		int tmod=0;

		tmod = javaField.getModifiers();
		return (Modifier.isPublic(tmod));
	}

	public boolean isTransient() {
		int tmod=0;

		tmod = javaField.getModifiers();
		return (Modifier.isTransient(tmod));
	}

	public boolean isVolatile() {
		int tmod=0;

		tmod = javaField.getModifiers();
		return (Modifier.isVolatile(tmod));
	}

	public String javaDefinition() {
		String data=null;

		data = javaField.toString();
		return data;
	}

}
