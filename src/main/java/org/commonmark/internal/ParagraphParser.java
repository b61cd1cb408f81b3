/*
 * Collects the lines of a Markdown paragraph block and, line by line, takes off any leading link
 * reference definitions before the text goes to inline parsing. addLine() drives the state stored
 * in the LinkReferenceDefinitionParser. Each line is scanned from the current state, and once a
 * line cannot continue a definition the state becomes 6 and later lines are only buffered. A
 * completed definition clears the buffered paragraphLines, so closeBlock() unlinks the paragraph
 * when no lines remain, and parseInlines() parses whatever is left. tryContinue() ends the
 * paragraph at the first blank line.
 */
package org.commonmark.internal;

import java.util.ArrayList;

import kotlin.time.DurationKt;

import okhttp3.Headers$Builder;

import org.commonmark.internal.util.Escaping;
import org.commonmark.node.Block;
import org.commonmark.node.Paragraph;
import org.commonmark.node.SourceSpan;
import org.commonmark.parser.SourceLine;
import org.commonmark.parser.beta.Position;
import org.commonmark.parser.beta.Scanner;
import org.commonmark.parser.block.AbstractBlockParser;

public final class ParagraphParser extends AbstractBlockParser {

    public final Paragraph block = new Paragraph();
    /**
     * This object holds the definition state, the buffered paragraph lines and the source spans
     * that closeBlock() and parseInlines() read.
     */
    public final LinkReferenceDefinitionParser linkReferenceDefinitionParser = new LinkReferenceDefinitionParser();

    @Override
    public final Block getBlock() {
        return block;
    }

    @Override
    public final BlockContinueImpl tryContinue(DocumentParser parser) {
        // A blank line returns null, so the paragraph cannot continue. Any other line continues at
        // the parser's current index.
        if (parser.blank) {
            return null;
        } else {
            return BlockContinueImpl.atIndex(parser.index);
        }
    }

    @Override
    public final void addLine(SourceLine line) {
        // Link reference definition states: 1 start of definition, 2 label,
        // 3 destination, 4 start of title, 5 title, 6 plain paragraph.
        LinkReferenceDefinitionParser definition = linkReferenceDefinitionParser;
        ArrayList<SourceLine> paragraphLines = definition.paragraphLines;
        // The line is buffered before scanning, so text that is not a definition stays. When a
        // definition completes, the clear removes this line along with the earlier lines of that
        // definition.
        paragraphLines.add(line);
        if (definition.state == 6) {
            return;
        }
        ArrayList<SourceLine> lines = new ArrayList<>();
        lines.add(line);
        // The scanner covers only this line. State, label and title persist in the definition
        // object, so a definition can span several addLine() calls.
        Scanner scanner = new Scanner(lines);
        // Each case either uses continue to dispatch again on the new state at the scanner's
        // current spot, or uses break to reach the fall-through below that gives up on
        // definitions.
        while (scanner.hasNext()) {
            switch (definition.state) {
                case 1: {
                    definition.finishReference();
                    scanner.whitespace();
                    if (scanner.next('[')) {
                        definition.state = 2;
                        definition.label = new StringBuilder();
                        // A '[' at the end of the line means the label goes on in the next line,
                        // so the line break is recorded in the label.
                        if (!scanner.hasNext()) {
                            definition.label.append('\n');
                        }
                        continue;
                    }
                    break;
                }
                case 2: {
                    Position position = scanner.position();
                    if (DurationKt.scanLinkLabelContent(scanner)) {
                        definition.label.append(scanner.getSource(position, scanner.position()).getContent());
                        if (!scanner.hasNext()) {
                            definition.label.append('\n');
                            continue;
                        }
                        // "]:" must follow directly, the label may have at most 999 characters,
                        // and its normalized content must not be empty. "[foo]: /u" passes, while
                        // "[foo] : /u" and "[ ]: /u" both fall through to state 6.
                        if (scanner.next(']') && scanner.next(':')
                                && definition.label.length() <= 999
                                && !Escaping.normalizeLabelContent(definition.label.toString()).isEmpty()) {
                            definition.state = 3;
                            scanner.whitespace();
                            continue;
                        }
                    }
                    break;
                }
                case 3: {
                    scanner.whitespace();
                    Position position = scanner.position();
                    if (DurationKt.scanLinkDestination(scanner)) {
                        String content = scanner.getSource(position, scanner.position()).getContent();
                        // For example, "<a b>" is stored as "a b".
                        if (content.startsWith("<")) {
                            // Strip the angle brackets around the destination.
                            content = content.substring(1, content.length() - 1);
                        }
                        definition.destination = content;
                        int whitespace = scanner.whitespace();
                        // A destination that ends the line already forms a valid definition
                        // because the title is optional. The buffer is cleared, and state 4 lets
                        // the next line supply a title.
                        if (!scanner.hasNext()) {
                            definition.referenceValid = true;
                            paragraphLines.clear();
                            definition.state = 4;
                            continue;
                        }
                        // Whitespace followed by more text means a title may follow on this line.
                        // Text glued straight onto the destination breaks out to state 6.
                        if (whitespace != 0) {
                            definition.state = 4;
                            continue;
                        }
                    }
                    break;
                }
                case 4: {
                    scanner.whitespace();
                    // Only whitespace is left, so the next line starts over in state 1.
                    if (!scanner.hasNext()) {
                        definition.state = 1;
                        continue;
                    }
                    // Quotes close with the same character, and '(' closes with ')'.
                    definition.titleDelimiter = '\0';
                    char peek = scanner.peek();
                    if (peek == '"' || peek == '\'') {
                        definition.titleDelimiter = peek;
                    } else if (peek == '(') {
                        definition.titleDelimiter = ')';
                    }
                    if (definition.titleDelimiter != '\0') {
                        definition.state = 5;
                        definition.title = new StringBuilder();
                        scanner.next();
                        if (!scanner.hasNext()) {
                            definition.title.append('\n');
                        }
                        continue;
                    }
                    // Anything else is re-examined on this same line as a new definition. For
                    // "[a]: /u" followed by "foo", the "foo" line fails the '[' test, reaches
                    // state 6 and stays as paragraph text, while the definition line has already
                    // been cleared.
                    definition.state = 1;
                    continue;
                }
                case 5: {
                    Position position = scanner.position();
                    // If the line ends before the closing delimiter, a line break is kept and
                    // state 5 resumes on the next line.
                    if (DurationKt.scanLinkTitleContent(scanner, definition.titleDelimiter)) {
                        definition.title.append(scanner.getSource(position, scanner.position()).getContent());
                        if (!scanner.hasNext()) {
                            definition.title.append('\n');
                            continue;
                        }
                        // This consumes the closing delimiter. Only whitespace may follow for the
                        // title to complete the definition.
                        scanner.next();
                        scanner.whitespace();
                        if (!scanner.hasNext()) {
                            definition.referenceValid = true;
                            paragraphLines.clear();
                            definition.state = 1;
                            continue;
                        }
                    }
                    definition.title = null;
                    break;
                }
                // Only states other than 1 through 5 reach this point, because state 6 returns
                // earlier. Any unlisted number shows as "null" in the message.
                default: {
                    String name;
                    switch (definition.state) {
                        case 1:
                            name = "START_DEFINITION";
                            break;
                        case 2:
                            name = "LABEL";
                            break;
                        case 3:
                            name = "DESTINATION";
                            break;
                        case 4:
                            name = "START_TITLE";
                            break;
                        case 5:
                            name = "TITLE";
                            break;
                        case 6:
                            name = "PARAGRAPH";
                            break;
                        default:
                            name = "null";
                            break;
                    }
                    throw new IllegalStateException("Unknown parsing state: ".concat(name));
                }
            }
            // Not a link reference definition: the rest is a plain paragraph.
            definition.state = 6;
            return;
        }
    }

    @Override
    public final void addSourceSpan(SourceSpan sourceSpan) {
        // The spans are collected here and attached to the block by closeBlock().
        linkReferenceDefinitionParser.sourceSpans.add(sourceSpan);
    }

    @Override
    public final void closeBlock() {
        ArrayList<SourceLine> lines = new ArrayList<>();
        lines.addAll(linkReferenceDefinitionParser.paragraphLines);
        // When definitions used up every line, the paragraph node is removed from the tree.
        if (lines.isEmpty()) {
            block.unlink();
        } else {
            block.setSourceSpans(linkReferenceDefinitionParser.sourceSpans);
        }
    }

    @Override
    public final void parseInlines(InlineParserImpl inlineParser) {
        // The remaining lines are copied into the builder's namesAndValues list that
        // inlineParser.parse receives. Parsing is skipped when no lines remain.
        Headers$Builder lines = new Headers$Builder(3, false);
        lines.namesAndValues.addAll(linkReferenceDefinitionParser.paragraphLines);
        if (!lines.namesAndValues.isEmpty()) {
            inlineParser.parse(lines, block);
        }
    }
}
