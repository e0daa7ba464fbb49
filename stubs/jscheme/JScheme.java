package jscheme;

import gnu.expr.Language;
import gnu.kawa.io.CharArrayInPort;
import gnu.kawa.lispexpr.LispReader;
import gnu.mapping.Environment;
import gnu.mapping.Symbol;
import gnu.math.IntNum;
import kawa.lang.Eval;
import kawa.standard.Scheme;

/**
 * Stand-in for the JScheme library, which no registry here serves: only the calls RuleRunner
 * makes, each handed on to the Kawa Scheme interpreter. Kawa's errors reach the caller as
 * Exceptions.
 */
public class JScheme {
	Scheme scheme = new Scheme();
	Environment environment = scheme.getEnvironment();

	public JScheme() { Language.setCurrentLanguage(scheme); }

	/**
	 * Reads one expression; a syntax error throws.
	 */
	public Object read(String text) throws Exception
	{
		try {
			return new LispReader(new CharArrayInPort(text)).readObject();
		} catch (Throwable t) {
			throw asException(t);
		}
	}

	public Object eval(Object form) throws Exception
	{
		try {
			return Eval.eval(form, environment);
		} catch (Throwable t) {
			throw asException(t);
		}
	}

	public void setGlobalValue(String name, Object value)
	{
		environment.put(Symbol.valueOf(name), value);
	}

	public static Object toObject(int i) { return IntNum.make(i); }

	static Exception asException(Throwable t)
	{
		return (t instanceof Exception) ? (Exception)t : new Exception(t);
	}
}
