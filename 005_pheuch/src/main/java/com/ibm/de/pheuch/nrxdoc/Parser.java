package com.ibm.de.pheuch.nrxdoc;

import com.ibm.de.pheuch.utils.SortedVector;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.Enumeration;

import netrexx.lang.Rexx;
import netrexx.lang.RexxIO;
import netrexx.lang.RexxParse;

/** 
 * 
 * 	<p><code>Parser</code> is used to analyse one source file. Based on the
 *	source it generates objects describing packages, classes, methods and
 *	properties.</p><p>
 *	During its work it uses the following attributes:
 *	</p><ul>
 *	<li><code>Rexx packageName</code><br>
 *		the current package name; this is stored and used for classes
 *		declared in the following source file lines; if a new package
 *		statement is reached while analysing the correct name is changed
 *		</li>
 *	<li><code>ClassDefinition currentClass</code><br>
 *		this reference stores the class definition, which is currently
 *		being developed; this reference is needed to add method or property
 *		definitions</li>
 *	<li><code>Comment currentComment</code><br>
 *		this holds the comment found directly before the currently
 *		analysed source line; as soon as it is known, the method,
 *		field or class using this needs it, it is set to null</li>
 *	<li><code>SortedVector allClasses</code><br>
 *		this vector receives the <code>ClassDefinition</code> instances,
 *		one for every class found in this file</li>
 *	<li><code>File sFile</code><br>
 *		the file that is currently being parsed</li>
 *	<li><code>Rexx nextLine</code><br>
 *		the next line to be processed; this is usually null, unless
 *		there is a multi-line-comment terminator found in the same
 *		line: after this comment end the next line is not read but
 *		instead the rest of the line after the comment end is used
 *		as the next line to process
 *		</li>
 *	</ul><p>
 *	The constructor of the <code>Parser</code> class has the
 *	file to use and a vector. For every <code>ClassDefinition</code>
 *	instance that is generated, this is inserted into vector.
 *	</p><p>
 *	Parsing is done as follows: Only NetRexx source is analysed. The
 *	file is read line by line. Every detected declaration of a 
 *	NetRexx class construct is detected and entered into a 
 *	<code>ClassDefinition</code>. This is then added to the vector.<br>
 *	Similarly every detected field or method declaration is detected and
 *	entered into a <code>PropertyDefinition</code> or 
 *	<code>MethodDefinition</code>, which adds the element to a list
 *	belonging to the previously detected class.
 *	</p><p>
 *	A few reserved words in NetRexx (e.g. <code>class</code>)
 *	are used to detect the element that is to be analysed.
 *	</p><p>
 *	So <code>Parser</code> analyses each line to detect these reserved
 *	words and dispatches them to the appropriate routine (which 
 *	may load further lines from the file).
 *	</p>
 *	
 *
 **/

public class Parser {

	protected  File sFile;
	protected  SortedVector classDefinitions;
	protected  SortedVector allClasses;
	protected  Comment currentComment;
	protected  Rexx propertyOption=Rexx.toRexx("INHERITABLE");
	protected  Rexx packageName=Rexx.toRexx("");
	protected  ClassDefinition currentClass;
	protected  java.io.BufferedReader bfr;
	protected  boolean inProperties=new Rexx((byte) 0).toboolean();
	protected  Rexx nextLine;
	protected  boolean firstClass=new Rexx((byte) 1).toboolean();

	public  Parser(File p, SortedVector ac) throws FileNotFoundException {


		try
    {
			sFile = p;
			allClasses = ac;
			classDefinitions = new SortedVector();
			bfr = new BufferedReader(new FileReader(sFile));
			parseFile();
			if (currentClass == null)
				allClasses.insert(getDefaultClass());
		}
		catch (NrxDocException ex) {
			RexxIO.Say("");
			RexxIO.Say(Rexx.toRexx("Error analysing file:").OpCcblank(null,Rexx.toRexx(sFile.getPath())));
			RexxIO.Say(new Rexx(' ').OpCcblank(null,Rexx.toRexx(ex.getMessage())));
		}
		return;
	}

	public  void parseFile() throws NrxDocException {
		Enumeration e=null;
		Rexx line=null;

		try
    {
			line = readLine();
			while (line != null) {
				processLine(line);
				line = readLine();
			}
		}
		catch (IOException ex) {
		}
		finally {
			try
    {
				bfr.close();
			}
			catch (Exception ex) {
			}
		}
		for (e = classDefinitions.elements(); e.hasMoreElements(); ) {
			allClasses.insert((ClassDefinition)e.nextElement());
		}
		return;
	}

	public  ClassDefinition getDefaultClass() throws NrxDocException {
		char nameTempl[]=null;
		Rexx parts[]=null;
		Rexx tempClassName=null;
		ClassDefinition tempClass=null;

		nameTempl = new char[] {'v', '\'', '.', '\''};
		parts = new Rexx[1];
		RexxParse.parse(Rexx.toRexx(sFile.getName()),nameTempl,parts);
		tempClassName = parts[0];
		tempClass = new ClassDefinition(packageName, Rexx.toRexx("class").OpCcblank(null,tempClassName), currentComment, firstClass);
		currentComment = null;
		firstClass = false;
		new MethodDefinition(tempClass, Rexx.toRexx("method main(x = String[]) static"), currentComment);
		classDefinitions.insert(tempClass);
		return tempClass;
	}

	public  void processLine(Rexx tempLine) throws NrxDocException {
		Rexx key=null;
		Rexx options[]=null;
		char optionsTempl[]=null;
		Rexx tempOption=null;
		char propTempl[]=null;
		Rexx tempName=null;
		Rexx tempType=null;
		Rexx tempInitialzer=null;


		try
    {
			tempLine = clearBlockComment(tempLine);
			tempLine = tempLine.strip();
			key = tempLine.word(new Rexx((byte) 1)).upper();
			if (tempLine.OpEq(null,Rexx.toRexx("")))
				return;
			else if (tempLine.left(new Rexx((byte) 3)).OpEq(null,Rexx.toRexx("/**"))) {
				readComment(tempLine.substr(new Rexx((byte) 4)));
			}
			else if (tempLine.left(new Rexx((byte) 2)).OpEq(null,Rexx.toRexx("--")))
				return;
			else if (key.OpEq(null,Rexx.toRexx("PACKAGE")))
				packageName = tempLine.word(new Rexx((byte) 2));
			else if (key.OpEq(null,Rexx.toRexx("CLASS"))) {
				currentClass = new ClassDefinition(packageName, tempLine, currentComment, firstClass);
				RexxIO.Say(Rexx.toRexx("Class").OpCcblank(null,currentClass.getFullName()));
				classDefinitions.insert(currentClass);
				propertyOption = Rexx.toRexx("INHERITABLE");
				inProperties = true;
				currentComment = null;
				firstClass = false;
			}
			else if (key.OpEq(null,Rexx.toRexx("METHOD"))) {
				if (currentClass == null)
					currentClass = getDefaultClass();
				new MethodDefinition(currentClass, tempLine, currentComment);
				inProperties = false;
				currentComment = null;
			}
			else if (key.OpEq(null,Rexx.toRexx("PROPERTIES"))) {
				optionsTempl = new char[] {'v', ' ', 'v'};
				options = new Rexx[2];
				RexxParse.parse(tempLine,optionsTempl,options);
				tempOption = options[1];
				propertyOption = tempOption;
				propertyOption = propertyOption.upper().strip();
				currentComment = null;
			}
			else if (inProperties == true) {
				propTempl = new char[] {'v', '\'', '=', '\'', 'v', '\'', '-', '-', '\'', 'v'};
				options = new Rexx[3];
				RexxParse.parse(tempLine,propTempl,options);
				tempName = options[0];
				tempType = options[1];
				tempInitialzer = options[2];
				if (tempType.strip().OpNotEq(null,Rexx.toRexx(""))) {
					if (new Rexx(tempInitialzer.strip().OpNotEq(null,Rexx.toRexx(""))).OpAnd(null,new Rexx(currentComment == null)))
						new PropertyDefinition(currentClass, tempName.OpCc(null,new Rexx('=')).OpCc(null,tempType), propertyOption, new Comment(tempInitialzer));
					else
						new PropertyDefinition(currentClass, tempName.OpCc(null,new Rexx('=')).OpCc(null,tempType), propertyOption, currentComment);
				}
				currentComment = null;
			}
		}
		catch (IOException ex) {
			throw new NrxDocException(Rexx.toString(Rexx.toRexx("Unexpected end of file:").OpCcblank(null,Rexx.toRexx(sFile.getName()))));
		}
		return;
	}

	public  Rexx readLine() throws IOException {
		Rexx line=null;

		line = null;
		if (nextLine != null) {
			line = nextLine;
			nextLine = null;
		}
		else {
			line = Rexx.toRexx(bfr.readLine());
			if (line == null)
				return null;
			line=line.strip();
			// a single trailing '-' continues the statement on the next line
			while (true) {
				if (new Rexx(line.right(new Rexx((byte) 1)).OpEq(null,new Rexx('-'))).OpAnd(null,new Rexx(line.right(new Rexx((byte) 2)).OpNotEq(null,Rexx.toRexx("--")))) == false)
					break;
				line=line.left(line.length().OpSub(null,new Rexx(1))).OpCcblank(null,new Rexx(bfr.readLine()).strip());
			}
		}
		return line;
	}

	public  Rexx findCommentEnd(int level, Rexx line) throws IOException {
		int position=0;
		int k=0;
		Rexx start=null;

		position = new Rexx((byte) 1).toint();
		start = new Rexx((byte) 1);
		// reads on until the block comment is closed, counting nested comments in level
		while (true) {
			k = line.pos(new Rexx('/'),start).toint();
			while (new Rexx(k).OpGt(null,new Rexx(0))) {
				if (new Rexx(k).OpEq(null,start))
					if (line.left(new Rexx((byte) 2)).OpEq(null,Rexx.toRexx("/*"))) {
						level = new Rexx(level).OpAdd(null,new Rexx(1)).toint();
						start = new Rexx(k).OpAdd(null,new Rexx(2));
					}
					else
						start = start.OpAdd(null,new Rexx(1));
				else if (line.substr(new Rexx(k).OpSub(null,new Rexx(1)),new Rexx((byte) 1)).OpEq(null,new Rexx('*'))) {
					level = new Rexx(level).OpSub(null,new Rexx(1)).toint();
					if (new Rexx(level).OpEq(null,new Rexx(0)))
						if (new Rexx(position).OpEq(null,new Rexx((byte) 1)))
							return line.substr(new Rexx(k).OpAdd(null,new Rexx(1)));
						else {
							nextLine = line.substr(new Rexx(k).OpAdd(null,new Rexx(1)));
							return Rexx.toRexx("");
						}
					else
						start = new Rexx(k).OpAdd(null,new Rexx(1));
				}
				else if (line.substr(new Rexx(k).OpAdd(null,new Rexx(1)),new Rexx((byte) 1)).OpEq(null,new Rexx('*'))) {
					level = new Rexx(level).OpAdd(null,new Rexx(1)).toint();
					start = new Rexx(k).OpAdd(null,new Rexx(2));
				}
				else
					start = new Rexx(k).OpAdd(null,new Rexx(1));
				k = line.pos(new Rexx('/'),start).toint();
			}
			line = readLine();
			if (line == null)
				throw new IOException("Unexpected end of file");
			position = new Rexx(position).OpAdd(null,new Rexx(1)).toint();
			start = new Rexx((byte) 1);
		}
	}

	public  void readComment(Rexx tempLine) throws IOException {
		Comment comment=null;
		char template[]=null;
		Rexx parts[]=null;
		Rexx rest=null;

		comment = new Comment();
		while (tempLine.pos(Rexx.toRexx("*/")).OpEqS(null,new Rexx(0))) {
			tempLine=tempLine.strip();
			if (tempLine.left(new Rexx((byte) 1)).OpEq(null,new Rexx('*')))
				tempLine=tempLine.substr(new Rexx((byte) 2)).strip();
			comment.addLine(tempLine);
			tempLine = readLine();
			if (tempLine == null)
				throw new IOException("Unexpected end of file");
		}
		template = new char[] {'v', '\'', '*', '/', '\'', 'v'};
		parts = new Rexx[2];
		RexxParse.parse(tempLine,template,parts);
		tempLine = parts[0];
		rest = parts[1];
		comment.addLine(tempLine.strip().strip(new Rexx('L'),new Rexx('*')).strip(new Rexx('L')));
		currentComment = comment;
		nextLine = rest;
		return;
	}

	public  Rexx clearBlockComment(Rexx line) throws IOException {
		int start=0;
		int qp=0;
		int first=0;
		int hp1=0;
		int hp2=0;
		int limit=0;
		int end=0;

		if (line.word(new Rexx((byte) 1)).left(new Rexx((byte) 3)).OpEq(null,Rexx.toRexx("/**")))
			return line;
		start = new Rexx((byte) 1).toint();
		limit = new Rexx(999999).toint();
		// skips quoted strings, stops at a line comment and cuts out block comments
		while (true) {
			qp = line.pos(new Rexx('"'),new Rexx(start)).toint();
			hp1 = line.pos(new Rexx('\''),new Rexx(start)).toint();
			hp2 = line.pos(Rexx.toRexx("/*"),new Rexx(start)).toint();
			end = line.pos(Rexx.toRexx("--"),new Rexx(start)).toint();
			if (new Rexx(qp).OpEqS(null,new Rexx(0)))
				qp = limit;
			if (new Rexx(hp1).OpEqS(null,new Rexx(0)))
				hp1 = limit;
			if (new Rexx(hp2).OpEqS(null,new Rexx(0)))
				hp2 = limit;
			if (new Rexx(end).OpEqS(null,new Rexx(0)))
				end = limit;
			first = Math.min(qp,Math.min(hp1,Math.min(hp2,end)));
			if (new Rexx(first).OpEq(null,new Rexx(limit)))
				return line;
			if (new Rexx(first).OpEq(null,new Rexx(qp))) {
				start = line.pos(new Rexx('"'),new Rexx(first).OpAdd(null,new Rexx(1))).toint();
				if (new Rexx(start).OpEq(null,new Rexx(0)))
					return line;
				start = new Rexx(start).OpAdd(null,new Rexx(1)).toint();
				continue;
			}
			if (new Rexx(first).OpEq(null,new Rexx(hp1))) {
				start = line.pos(new Rexx('\''),new Rexx(first).OpAdd(null,new Rexx(1))).toint();
				if (new Rexx(start).OpEq(null,new Rexx(0)))
					return line;
				start = new Rexx(start).OpAdd(null,new Rexx(1)).toint();
				continue;
			}
			if (new Rexx(first).OpEq(null,new Rexx(hp2))) {
				line = line.left(new Rexx(first).OpSub(null,new Rexx(1))).OpCcblank(null,findCommentEnd(1, line.substr(new Rexx(first).OpAdd(null,new Rexx(2)))));
				start = first;
				continue;
			}
			break;
		}
		return line;
	}

}
