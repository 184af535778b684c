package ca.selmetor.ict.nlp.structpred.Common.Tokenizer;

/**
 * Lexer behind SimpleTokenizer: splits text into words, numbers, acronyms (and abbreviated
 * titles like "Dr."), contractions, punctuation and sentence delimiters, with offsets into the
 * string it reads. Line and paragraph breaks are returned only when preserveLineBreak is set;
 * other white space is skipped.
 */
%%

%class SimpleLexer
%public
%unicode
%char
%type Token
%function next_token

%{
	private boolean m_bPreserveLineBreak;

	public SimpleLexer(boolean preserveLineBreak) {
		m_bPreserveLineBreak = preserveLineBreak;
	}

	/**
	 * A run of white space holding two or more line breaks is a paragraph break; "\r\n" counts
	 * as one line break.
	 */
	private Token breakToken() {
		String s = yytext().replace("\r\n", "\n").replace('\r', '\n');
		int iBreaks = s.length() - s.replace("\n", "").length();
		return token(iBreaks > 1 ? Token.Type.PARA_BREAK : Token.Type.LINE_BREAK);
	}

	private Token token(Token.Type type) {
		return new Token(yytext(), (int) yychar, (int) yychar + yylength(), type);
	}
%}

NL = \r\n | \r | \n
SPACE = [ \t\f\u00A0\u2000-\u200B\u3000]
LETTER = [:letter:]
ALNUM = [:letter:] | [:digit:] | [_]
APOS = ['\u2019\u2032\u00B4]
WORD = {ALNUM}+ ([\-] {ALNUM}+)*
CONTRACTION = {ALNUM}+ ([nN] {APOS} [tT] | {APOS} ([vV][eE] | [lL][lL] | [dD] | [rR][eE] | [sS] | [mM]))
NUMBER = [:digit:]+ ([.,] [:digit:]+)*
ACRONYM = {LETTER} ([.] {LETTER})+ [.]?
TITLE = ("Mr" | "Mrs" | "Ms" | "Dr" | "Prof" | "St" | "Jr" | "Sr" | "Mt" | "Gen" | "Sen" | "Rep" | "Gov" | "Lt" | "Col" | "Capt" | "Sgt" | "Hon" | "Rev" | "vs") [.]

%%

{NL} ({SPACE}* {NL})*	{ if (m_bPreserveLineBreak) return breakToken(); }
{SPACE}+	{ }
{CONTRACTION}	{ return token(Token.Type.CONTRACTION); }
{ACRONYM} | {TITLE}	{ return token(Token.Type.ACRONYM); }
{NUMBER}	{ return token(Token.Type.NORMAL); }
{WORD}	{ return token(Token.Type.NORMAL); }
[.?!]+	{ return token(Token.Type.SENT_DELIM); }
[^]	{ return token(Token.Type.PUNCT); }
<<EOF>>	{ return null; }
