/*
 * Turns a page's HTML stream into rendered markup with a TagSoup SAX parser and hands the result
 * to a page callback. SAX events go to a stack of HtmlTagHandler objects, with the top at index 0
 * and a BodyHandler at the bottom. A handler may push a child handler for an element, and handlers
 * are popped when the element at their start depth closes. Handlers write through append into
 * buffer, and flushBuffer may send a first part to the UI early. parse sets up the buffer and base
 * handler, runs the parser, sets the final status, and then reports through onRendered or
 * onContent followed by onDone.
 */
package net.galdevan.wiki.html;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import net.galdevan.wiki.browser.PageLoader;
import net.galdevan.wiki.color.CountingTeeInputStream;
import net.galdevan.wiki.page.PageData;
import net.galdevan.wiki.page.PageTitle;
import net.galdevan.wiki.page.ParserConfig;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class HtmlContentParser extends DefaultHandler {
    public ParserConfig config;
    public StringBuilder output;
    public PageTitle article;
    public boolean collecting = true;
    public PageData state;
    public boolean crushTables = false;
    /**
     * Current element nesting depth. It is raised before the start tag is dispatched and lowered
     * after end handling, so a handler's start depth matches while its own element closes.
     */
    int depth = 0;
    CountingTeeInputStream countingStream = null;
    /**
     * Limits flushBuffer to one early send per parse.
     */
    boolean flushed = false;
    /**
     * Index 0 is the active handler; pushes and pops both happen at the front.
     */
    private List<HtmlTagHandler> handlerStack = new ArrayList<>(5);
    PageLoader.PageCallback callback;
    /**
     * Receives the markup. It is null after a parse or read error, which makes every append a
     * no-op.
     */
    StringBuilder buffer;

    public HtmlContentParser(PageTitle article, PageData state, PageLoader.PageCallback callback) {
        this.article = article;
        // Without prior page data a new PageData is made for the article, so state is never null
        // afterwards.
        if (state == null) {
            this.state = new PageData(article);
        } else {
            this.state = state;
        }
        this.callback = callback;
        this.config = article.getWiki().parserConfig;
        String bg = this.config.background;
        if (bg != null && bg.equals("dark")) {
            this.state.darkBackground=true;
        }
        // crushTables becomes true when the article is a main page or when its namespace is in the
        // configured list.
        initFlags();
    }


    /**
     * Parse the stream and hand the result over to the page callback
     * @param is InputStream; progress is reported when it is a {@link CountingTeeInputStream}
     * @return true when parse was successful
     */
    public boolean parse(InputStream is) {
        // Progress is reported only for a counting stream; for any other stream, countingStream
        // stays null.
        if (is instanceof CountingTeeInputStream) {
            this.countingStream = (CountingTeeInputStream) is;
        }
        InputSource src = new InputSource(is);

        BodyHandler bodyHandler = new BodyHandler(this);
        this.buffer = new StringBuilder(10000);

        // The body handler sits at the base of the stack and gets every event that no child
        // handler takes.
        this.handlerStack.add(0, bodyHandler);

        state.setStatus(1);

        // A parse or read error drops the buffer, so the page is reported as failed below.
        try {
            org.ccil.cowan.tagsoup.Parser reader = new org.ccil.cowan.tagsoup.Parser();
            reader.setContentHandler(this);
            reader.parse(src);
        } catch (SAXException e) {
            e.printStackTrace();
            buffer = null;
        } catch (IOException e) {
            e.printStackTrace();
            buffer = null;
        }


        state.dirty = true;

        // A null buffer marks failure: status 4 with error code 2 and a false return. Otherwise
        // the status is 3 and the return is true.
        if (buffer == null) {
            state.setStatus(4);
            state.setErrorCode(2);
        } else {
            state.setStatus(3);
        }

        // onRendered gets output, which is set only by flushBuffer or setOutput, together with the
        // remaining buffer.
        if (!callback.isPending()) {
            // If there were no flushes, everything has to be rendered now
            callback.onRendered(output, buffer);
            state.secondPartRendered = true;
        } else {
            // Flush whole buffer to UI to show at least something
            callback.onContent(buffer, true);
        }

        callback.onDone();

        PageData.saveCache();

        // The page list is stored only for pages whose script config gave no categories, and only
        // if it is not already stored.
        if (!state.hasCategories) {
            if (!state.pageList.needsRefresh(false)) {
                state.pageList.setLoading(true);
            }
        }

        return buffer!=null;
    }

    public void setOutput(StringBuilder output) {
        this.output = output;
    }

    /**
     * Reads state.namespace, so it needs state to be assigned first, as the constructor does.
     */
    public void initFlags() {
        if (article.isMainPage()) {
            crushTables = true;
        } else if (article.getWiki().parserConfig.tableCrusherNamespaces !=null) {
            for (int ns : article.getWiki().parserConfig.tableCrusherNamespaces) {
                if (ns == state.namespace) {
                    crushTables = true;
                }
            }
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        String unescaped = new String(ch, start, length);
        if (countingStream != null) {
            // Progress is updated once per text chunk, as bytes read so far out of the stream's
            // total length.
            state.setProgress(countingStream.getBytesRead(), countingStream.getTotalLength());
        }
        if (handlerStack.size()>0) {
            handlerStack.get(0).writeCharacters(ch, start, length, unescaped);
        }
    }


    @Override
    public void endElement(String uri, String localName, String qName) {
        // After the active handler sees the end tag, each handler whose start depth equals the
        // current depth is finished and popped, and the new top is told through onChildClosed. For
        // example, a handler pushed at depth 4 is popped when the depth-4 element closes.
        if (handlerStack.size()>0) {
            handlerStack.get(0).endElement(uri, localName, qName);
            while (true) {
                HtmlTagHandler h = handlerStack.get(0);
                if (depth == h.start) {
                    h.finish();
                    handlerStack.remove(0);
                    if (handlerStack.size() > 0) {
                        handlerStack.get(0).onChildClosed(h);
                    }
                } else {
                    break;
                }
            }
        }
        // Lowered only after popping, so the comparison above uses the closing element's depth.
        depth--;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        depth++;

        if (handlerStack.size() > 0) {
            dispatchStart(handlerStack.get(0), uri, localName, qName, attributes);
        }
    }

    public void flushBuffer() {
        // Fires once, when more than 6000 characters are buffered and the callback is still
        // pending. The text so far goes to onContent, becomes output, and a fresh buffer takes the
        // rest. For example, a buffer at 6500 characters is sent, and later calls do nothing.
        if (!flushed && buffer.length()>6000 && callback.isPending()) {
            state.setStatus(2);
            callback.onContent(buffer, false);
            this.output = buffer;
            buffer = new StringBuilder(20000);
            this.flushed = true;
        }
    }

    public boolean hasLeadHandler() {
        // Searches the whole stack, so a lead DivHandler anywhere below the top also counts.
        for (HtmlTagHandler h : handlerStack) {
            if (h instanceof DivHandler && ((DivHandler) h).lead) {
                return true;
            }
        }
        return false;
    }

    private void dispatchStart(HtmlTagHandler h, String uri, String localName, String qName, Attributes attributes) {
        // A returned handler is pushed and given the same start tag again, so it sees its own
        // opening element. This repeats for as long as handlers keep returning children.
        HtmlTagHandler newHandler = h.startElement(uri, localName, qName, attributes);
        if (newHandler != null) {
            handlerStack.add(0, newHandler);
            dispatchStart(newHandler, uri, localName, qName, attributes);
        }
    }

    /**
     * Appends plain text string to the rendered HTML as is
     */
    public void append(String str) {
        if (buffer !=null) {
            buffer.append(str);
        }
    }

    public void append(StringBuilder str) {
        if (buffer !=null) {
            buffer.append(str);
        }
    }

    /**
     * Appends characters from XML as is
     */
    protected void append(char[] ch, int start, int length) {
        if (buffer!=null) {
            buffer.append(ch, start, length);
        }
    }
}
