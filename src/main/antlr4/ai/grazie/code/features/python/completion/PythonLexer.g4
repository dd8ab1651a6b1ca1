/*
 * Python lexer for source splitting. Real tokens keep their source positions; NEWLINE, WS and COMMENT
 * stay on the hidden channel. A NEWLINE carries the line and column that follow it, so it opens the
 * next line. INDENT, DEDENT and LINE_BREAK are zero-width tokens added in nextToken(): LINE_BREAK
 * right after the NEWLINE that ends a logical line, INDENT/DEDENT at the first token of the next
 * one; at EOF a LINE_BREAK if missing, then the open DEDENTs, all at the text length.
 */
lexer grammar PythonLexer;

tokens { INDENT, DEDENT, LINE_BREAK }

@members {
    private final java.util.ArrayDeque<Token> pending = new java.util.ArrayDeque<>();
    private final java.util.ArrayDeque<Integer> indents = new java.util.ArrayDeque<>();
    private int opened = 0;
    private boolean lineHasContent = false;
    private boolean lineStart = true;

    @Override
    public Token nextToken() {
        if (!pending.isEmpty()) return pending.poll();
        Token token = super.nextToken();
        int type = token.getType();
        if (type == EOF) {
            if (lineHasContent) pending.add(synthetic(LINE_BREAK, token));
            for (; !indents.isEmpty(); indents.pop()) pending.add(synthetic(DEDENT, token));
            lineHasContent = false;
            pending.add(token);
            return pending.poll();
        }
        if (type == NEWLINE) {
            CommonToken newline = (CommonToken) token;
            newline.setLine(getLine());
            newline.setCharPositionInLine(getCharPositionInLine());
            if (opened == 0 && lineHasContent) {
                lineHasContent = false;
                lineStart = true;
                CommonToken lineBreak = (CommonToken) synthetic(LINE_BREAK, newline);
                lineBreak.setStartIndex(newline.getStopIndex() + 1);
                lineBreak.setStopIndex(newline.getStopIndex());
                pending.add(lineBreak);
            }
            return token;
        }
        if (token.getChannel() != DEFAULT_TOKEN_CHANNEL) return token;
        if (lineStart) {
            lineStart = false;
            int width = indentation(token);
            if (width > (indents.isEmpty() ? 0 : indents.peek())) {
                indents.push(width);
                pending.add(synthetic(INDENT, token));
            }
            while (!indents.isEmpty() && indents.peek() > width) {
                indents.pop();
                pending.add(synthetic(DEDENT, token));
            }
        }
        lineHasContent = true;
        if (type == OPEN_PAREN || type == OPEN_BRACK || type == OPEN_BRACE) opened++;
        else if ((type == CLOSE_PAREN || type == CLOSE_BRACK || type == CLOSE_BRACE) && opened > 0) opened--;
        if (pending.isEmpty()) return token;
        pending.add(token);
        return pending.poll();
    }

    private Token synthetic(int type, Token at) {
        CommonToken token = new CommonToken(_tokenFactorySourcePair, type, DEFAULT_TOKEN_CHANNEL, at.getStartIndex(), at.getStartIndex() - 1);
        token.setText("");
        token.setLine(at.getLine());
        token.setCharPositionInLine(at.getCharPositionInLine());
        return token;
    }

    // Width of the text before the token on its line; a tab advances to the next multiple of 8.
    private int indentation(Token token) {
        int start = token.getStartIndex();
        String prefix = _input.getText(org.antlr.v4.runtime.misc.Interval.of(start - token.getCharPositionInLine(), start - 1));
        int width = 0;
        for (char c : prefix.toCharArray()) {
            if (c != '\uFEFF') width = c == '\t' ? (width / 8 + 1) * 8 : c == '\f' ? 0 : width + 1;
        }
        return width;
    }

    private void eat(int count) {
        for (int i = 0; i < count && _input.LA(1) != EOF; i++) getInterpreter().consume(_input);
    }

    private boolean at(String quote) {
        for (int i = 0; i < quote.length(); i++) if (_input.LA(i + 1) != quote.charAt(i)) return false;
        return true;
    }

    // `async` is a keyword only before `def`, `for` or `with`; elsewhere (older code) it is a name.
    private boolean blockKeywordFollows() {
        int i = 1;
        while (_input.LA(i) == ' ' || _input.LA(i) == '\t') i++;
        for (String keyword : new String[] {"def", "for", "with"}) {
            boolean matches = !Character.isUnicodeIdentifierPart(_input.LA(i + keyword.length()));
            for (int j = 0; j < keyword.length(); j++) matches &= _input.LA(i + j) == keyword.charAt(j);
            if (matches) return true;
        }
        return false;
    }

    private static boolean isNewline(int c) {
        return c == '\n' || c == '\r';
    }

    // Rest of a string literal after its opening quote; f-strings scan their replacement fields.
    private void stringBody(String quote, boolean formatted) {
        while (_input.LA(1) != EOF) {
            int c = _input.LA(1);
            if (quote.length() == 1 && isNewline(c)) return;
            if (at(quote)) { eat(quote.length()); return; }
            if (c == '\\') { eat(formatted && (_input.LA(2) == '{' || _input.LA(2) == '}') ? 1 : _input.LA(2) == '\r' && _input.LA(3) == '\n' ? 3 : 2); continue; }
            if (formatted && c == '{' && _input.LA(2) != '{') { eat(1); replacementField(quote); continue; }
            eat(formatted && (c == '{' || c == '}') && _input.LA(2) == c ? 2 : 1);
        }
    }

    // A replacement field after its '{', up to its '}'; quotes inside start nested literals.
    private void replacementField(String quote) {
        int depth = 0;
        while (_input.LA(1) != EOF) {
            int c = _input.LA(1);
            if (quote.length() == 1 && depth == 0 && isNewline(c)) return;
            if (c == '\'' || c == '"') { nestedString(); continue; }
            if (c == '#') { while (_input.LA(1) != EOF && !isNewline(_input.LA(1))) eat(1); eat(_input.LA(1) == '\r' && _input.LA(2) == '\n' ? 2 : 1); continue; }
            if (c == '(' || c == '[' || c == '{') depth++;
            else if ((c == ')' || c == ']') && depth > 0) depth--;
            else if (c == '}' && depth-- == 0) { eat(1); return; }
            else if (c == ':' && depth == 0) { eat(1); formatSpec(quote); return; }
            eat(1);
        }
    }

    private void formatSpec(String quote) {
        while (_input.LA(1) != EOF && !at(quote) && !(quote.length() == 1 && isNewline(_input.LA(1)))) {
            int c = _input.LA(1);
            eat(1);
            if (c == '{') replacementField(quote);
            else if (c == '}') return;
        }
    }

    private void nestedString() {
        boolean formatted = false;
        for (int i = -1; i >= -2; i--) {
            int c = Character.toLowerCase(_input.LA(i));
            if (c == 'f') formatted = true;
            else if (c != 'r' && c != 'b' && c != 'u') break;
        }
        int c = _input.LA(1);
        String quote = _input.LA(2) == c && _input.LA(3) == c ? String.valueOf((char) c).repeat(3) : String.valueOf((char) c);
        eat(quote.length());
        stringBody(quote, formatted);
    }
}

DEF: 'def';
CLASS: 'class';
IF: 'if';
ELIF: 'elif';
ELSE: 'else';
WHILE: 'while';
FOR: 'for';
IN: 'in';
TRY: 'try';
EXCEPT: 'except';
FINALLY: 'finally';
WITH: 'with';
ASYNC: 'async' {blockKeywordFollows()}?;
LAMBDA: 'lambda';

STRING
    : STRING_PREFIX? ( '\'\'\'' ( '\\' . | ~'\\' )*? '\'\'\'' | '"""' ( '\\' . | ~'\\' )*? '"""' )
    | STRING_PREFIX? ( '\'' ( ESCAPE | ~[\\\r\n'] )* '\'' | '"' ( ESCAPE | ~[\\\r\n"] )* '"' )
    | F_PREFIX '\'\'\'' { stringBody("'''", true); }
    | F_PREFIX '"""' { stringBody("\"\"\"", true); }
    | F_PREFIX '\'' { stringBody("'", true); }
    | F_PREFIX '"' { stringBody("\"", true); }
    ;

NUMBER
    : ( DIGITS ( '.' DIGITS? )? | '.' DIGITS ) ( [eE] [+-]? DIGITS )? [jJlL]?
    | '0' [xXoObB] [0-9a-fA-F_]+ [lL]?
    ;

NAME: ([\p{L}\p{Nl}_] | SURROGATE_PAIR) ([\p{L}\p{Nl}\p{Mn}\p{Mc}\p{Nd}\p{Pc}] | SURROGATE_PAIR)*;

// The splitter reads UTF-16 chars, so a letter outside the basic plane arrives as two surrogates.
fragment SURROGATE_PAIR: [\uD800-\uDBFF] [\uDC00-\uDFFF];

OPEN_PAREN: '(';
CLOSE_PAREN: ')';
OPEN_BRACK: '[';
CLOSE_BRACK: ']';
OPEN_BRACE: '{';
CLOSE_BRACE: '}';
COLON: ':';
COMMA: ',';
ARROW: '->';
AT: '@';
OPERATOR
    : ( '+' | '-' | '*' | '/' | '%' | '**' | '//' | '<<' | '>>' | '&' | '|' | '^' | '@' | ':' ) '='
    | '+' | '-' | '*' | '/' | '%' | '**' | '//' | '<<' | '>>' | '&' | '|' | '^' | '~'
    | '<' | '>' | '<=' | '>=' | '==' | '!=' | '<>' | '=' | '!' | '.' | '...' | ';'
    ;

NEWLINE: ( '\r'? '\n' | '\r' ) -> channel(HIDDEN);
WS: ( [ \t\f\uFEFF] | '\\' ( '\r'? '\n' | '\r' ) )+ -> channel(HIDDEN);
COMMENT: '#' ~[\r\n]* -> channel(HIDDEN);

// Any other character (a stray quote or backslash, '$', '?', a backquote) is a token of its own.
ANY: .;

fragment STRING_PREFIX: [rRuUbB] [rRbB]?;
fragment F_PREFIX: [fF] [rR]? | [rR] [fF];
fragment ESCAPE: '\\' ( '\r\n' | . );
fragment DIGITS: [0-9] [0-9_]*;
