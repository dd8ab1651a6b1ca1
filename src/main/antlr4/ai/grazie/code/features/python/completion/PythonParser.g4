/*
 * Python parser for source splitting: it keeps the statement and block structure that the splitting
 * listeners walk (statements, suites, definitions, compound statements and their clauses) and takes
 * everything else as token runs, brackets matched but opaque.
 */
parser grammar PythonParser;

options { tokenVocab = PythonLexer; }

root: file_input;

// EOF inside the loop's rule lets error recovery skip stray tokens and go on with the next statement.
file_input: (LINE_BREAK | stmt)* EOF;

stmt
    : simple_stmt
    | if_stmt
    | while_stmt
    | for_stmt
    | try_stmt
    | with_stmt
    | class_or_func_def_stmt
    ;

suite: simple_stmt | LINE_BREAK INDENT stmt+ DEDENT;

// A logical line whose first token is no compound-statement keyword. It owns the indented block that
// follows it: the cases of `match` and the body of `case` (soft keywords), or over-indented lines.
simple_stmt
    : ( bracketed | ~(IF | ELIF | ELSE | WHILE | FOR | TRY | EXCEPT | FINALLY | WITH | DEF | CLASS | ASYNC | AT
        | LINE_BREAK | INDENT | DEDENT | OPEN_PAREN | CLOSE_PAREN | OPEN_BRACK | CLOSE_BRACK | OPEN_BRACE | CLOSE_BRACE) )
      ( bracketed | ~(LINE_BREAK | INDENT | DEDENT | OPEN_PAREN | CLOSE_PAREN | OPEN_BRACK | CLOSE_BRACK | OPEN_BRACE | CLOSE_BRACE) )*
      LINE_BREAK (INDENT stmt+ DEDENT)?
    ;

class_or_func_def_stmt: decorator* (classdef | funcdef);

decorator: AT ( bracketed | ~(LINE_BREAK | INDENT | DEDENT | OPEN_PAREN | CLOSE_PAREN | OPEN_BRACK | CLOSE_BRACK | OPEN_BRACE | CLOSE_BRACE) )+ LINE_BREAK;

funcdef: ASYNC? DEF name type_params? parameters (ARROW test)? COLON suite;

parameters: OPEN_PAREN inner CLOSE_PAREN;

classdef: CLASS name type_params? (OPEN_PAREN inner CLOSE_PAREN)? COLON suite;

type_params: OPEN_BRACK inner CLOSE_BRACK;

name: NAME;

if_stmt: IF test COLON suite elif_clause* else_clause?;

elif_clause: ELIF test COLON suite;

else_clause: ELSE COLON suite;

while_stmt: WHILE test COLON suite (ELSE COLON suite)?;

for_stmt: ASYNC? FOR exprlist IN test COLON suite (ELSE COLON suite)?;

try_stmt: TRY COLON suite (except_clause+ (ELSE COLON suite)? finally_clause? | finally_clause);

except_clause: EXCEPT test? COLON suite;

finally_clause: FINALLY COLON suite;

with_stmt: ASYNC? WITH with_item (COMMA with_item)* COLON suite;

with_item: ( bracketed | ~(COMMA | COLON | LINE_BREAK | INDENT | DEDENT | OPEN_PAREN | CLOSE_PAREN | OPEN_BRACK | CLOSE_BRACK | OPEN_BRACE | CLOSE_BRACE) )+;

// Tokens up to the header's colon.
test: ( bracketed | lambdef | ~(LAMBDA | COLON | LINE_BREAK | INDENT | DEDENT | OPEN_PAREN | CLOSE_PAREN | OPEN_BRACK | CLOSE_BRACK | OPEN_BRACE | CLOSE_BRACE) )+;

lambdef: LAMBDA ( bracketed | ~(COLON | LINE_BREAK | INDENT | DEDENT | OPEN_PAREN | CLOSE_PAREN | OPEN_BRACK | CLOSE_BRACK | OPEN_BRACE | CLOSE_BRACE) )* COLON;

exprlist: ( bracketed | ~(IN | COLON | LINE_BREAK | INDENT | DEDENT | OPEN_PAREN | CLOSE_PAREN | OPEN_BRACK | CLOSE_BRACK | OPEN_BRACE | CLOSE_BRACE) )+;

bracketed: OPEN_PAREN inner CLOSE_PAREN | OPEN_BRACK inner CLOSE_BRACK | OPEN_BRACE inner CLOSE_BRACE;

inner: ( bracketed | ~(LINE_BREAK | INDENT | DEDENT | OPEN_PAREN | CLOSE_PAREN | OPEN_BRACK | CLOSE_BRACK | OPEN_BRACE | CLOSE_BRACE) )*;
