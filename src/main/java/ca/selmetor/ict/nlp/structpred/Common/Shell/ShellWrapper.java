/*
 * Lets a command line call any public static method of the wrapped class: the first argument names
 * the method and the remaining arguments are converted from strings to its parameter types. run
 * prints the build version once, scans the declared methods, checks the argument count, converts
 * each argument with parse, and invokes the method. Any lookup, count, conversion or invocation
 * failure is logged and ends the JVM with exit status 1. When no method matches, the signatures of
 * all callable methods are logged instead. If several overloads share the name, the last one in
 * getDeclaredMethods order is used.
 */
package ca.selmetor.ict.nlp.structpred.Common.Shell;

import ca.selmetor.ict.nlp.structpred.Common.IO.FileEnum;
import ca.selmetor.ict.nlp.structpred.Common.IO.FileEnumException;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URL;

import org.apache.log4j.Logger;

/**
 * Wraps a class with a shell, so that you can reflectively call the methods on the
 * model from a shell.
 */
public class ShellWrapper {
	final static Logger log = Logger.getRootLogger();
	public ShellWrapper(Class<?> cls) {
	    m_class = cls;
    }
	/**
	 * Static, so the version banner is printed at most once however many wrappers are created or
	 * run.
	 */
	private static boolean ALREADY_PRINTED_VERSON = false;
	static public void printVersion() {
		if (!ALREADY_PRINTED_VERSON) {
			URL res = ShellWrapper.class.getResource("/svnversion.txt");
			if (res != null) {
				String sLine = FileEnum.firstLine(res.toString());
				// An unreplaced build placeholder means no build number was filled in, so
				// "unknown" is shown.
				if (sLine.equals("${buildNumber}"))
					sLine = "unknown";
				System.err.println(String.format("<< StructPred version %s >>", sLine));
			} else {
				System.err.println(String.format("<< StructPred version unknown >>"));
			}
			ALREADY_PRINTED_VERSON = true;
		}
	}
	public void run(String[] args) {
		printVersion();
		Method methFound = null;
		// With no arguments methFound stays null and control falls through to the "not found"
		// listing.
		if (args.length > 0) {
			Method[] allMethods = m_class.getDeclaredMethods();
			for (Method m : allMethods) {
				if (Modifier.isStatic(m.getModifiers()) && Modifier.isPublic(m.getModifiers())) {
					if (m.getName().equals(args[0])) {
						methFound = m;
					}
				}
			}
		}
		if (methFound != null) {
			// Either the counts match exactly, or the method is varargs and gets at least as many
			// values as it has parameters. For example, f(int, String...) with args
			// ["f","1","a","b"] gives 3 >= 2 and is accepted. ["f","1"] gives 1, which is
			// rejected, so a varargs call needs at least one trailing value and args[i+1] always
			// exists.
			if ((args.length-1 == methFound.getParameterTypes().length) 
					|| ((args.length-1 >= methFound.getParameterTypes().length) && methFound.isVarArgs())) {
				Class<?>[] rgpTypes = methFound.getParameterTypes();
				Object[] rgoParams = new Object[rgpTypes.length];
				boolean bCompleted = true;
				for (int i=0; i < rgpTypes.length; i++) {
					Class<?> pType = rgpTypes[i];
					String arg = args[i+1];
					try {
						if (pType.isArray()) {
							assert(i == rgpTypes.length-1) : "Expect array to be last param";
							// Every remaining argument goes into the trailing array. For args
							// ["f","1","a","b"] and i=1, the array has length 2 and is filled from
							// args[2] and args[3].
							Object ar = Array.newInstance(pType.getComponentType(), args.length-i-1);
							for (int j=i; j+1 < args.length; j++) {
								Array.set(ar, j-i, parse(args[j+1], pType.getComponentType()));
							}
							rgoParams[i] = ar;
						} else {
							rgoParams[i] = parse(arg, pType);
						}
					} catch (IllegalArgumentException e) {
						log.error(String.format("Unable to convert %s into %s%n", arg, pType.getName()));
						log.debug("", e);
						bCompleted = false;
					}
				}
				if (bCompleted) {
					try {
						// The receiver is null because only static methods are selected.
						methFound.invoke(null, rgoParams);
					} catch (InvocationTargetException e) {
						// Reflection wraps the method's own exception, so the cause is unwrapped
						// and a FileEnumException is reported by its message alone.
						if (e.getCause() instanceof FileEnumException)
							log.error(e.getCause().getMessage());
						else
							log.error("Error invoking method", e);
						System.exit(1);
					} catch (IllegalArgumentException e) {
						log.error("Illegal argument to method", e);
						System.exit(1);
					} catch (IllegalAccessException e) {
						log.error("Illegal access on method", e);
						System.exit(1);
					} catch (FileEnumException e) {
						log.error(e.getMessage());
						System.exit(1);
					} catch (Exception e) {
						log.error("Method threw exception", e);
						System.exit(1);
					}
				} else {
					System.exit(1);
				}
			} else {
				// The wrong argument count is reported by logging the expected signature.
				log.error(printMethodSig(methFound));
				System.exit(1);
			}
		} else {
			Method[] allMethods = m_class.getDeclaredMethods();
			String sMeth = "";
			if (args.length > 0) {
				sMeth = args[0];
			}
			log.error("Method " + sMeth + " not found.");
			log.info("");
			for (Method m : allMethods) {
				if (Modifier.isStatic(m.getModifiers()) && Modifier.isPublic(m.getModifiers())) {
					log.info(printMethodSig(m));
				}
			}
			System.exit(1);
		}
	}
	/**
	 * Builds "name(T1, T2)" from the simple parameter type names, taken after the last dot of
	 * Class.getName(). For a String[] parameter, getName() is "[Ljava.lang.String;", so this
	 * prints "String;".
	 */
	private String printMethodSig(Method m) {
		StringBuilder sb = new StringBuilder();
		sb.append(m.getName());
		sb.append("(");
		Class<?>[] pType = m.getParameterTypes();
		boolean bFirst = true;
		for (int i=0; i < pType.length; i++) {
			if (bFirst) { 
				bFirst = false;
			} else {
				sb.append(", ");
			}
			int iLastDot = pType[i].getName().lastIndexOf('.');
			if (iLastDot == -1) {
				sb.append(pType[i].getName());
			} else {
				sb.append(pType[i].getName().substring(iLastDot+1));
			}
		}
		sb.append(")");
		return sb.toString();
	}
	/**
	 * Converts primitives by type name, enums by an exact match on a constant's toString(), and
	 * strings by passing them through. Other types throw IllegalArgumentException. char throws
	 * AssertionError, which run does not catch.
	 */
	private Object parse(String arg, Class<?> pType) throws NumberFormatException {
		if (pType.getName() == "boolean") {
			return Boolean.parseBoolean(arg);
		} else if (pType.getName() == "char") {
			throw new AssertionError("Char not supported");
		} else if (pType.getName() == "int") {
			return Integer.parseInt(arg);
		} else if (pType.getName() == "short") {
			return Short.parseShort(arg);
		} else if (pType.getName() == "long") {
			return Long.parseLong(arg);
		} else if (pType.getName() == "double") {
			return Double.parseDouble(arg);
		} else if (pType.getName() == "float") {
			return Float.parseFloat(arg);
		} else if (pType.isEnum()) {
			for (int i=0; i < pType.getEnumConstants().length; i++) { 
				if (arg.equals(pType.getEnumConstants()[i].toString())) {
					return pType.getEnumConstants()[i];
				}
			}
			throw new IllegalArgumentException("Could not match enum to string");
		} else if (pType.getName() == "java.lang.String") {
			return arg;
		} else {
			throw new IllegalArgumentException("Arg type not supported");
		}
	} 
	Class<?> m_class;
}
