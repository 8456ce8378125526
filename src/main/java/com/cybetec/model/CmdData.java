/*
 * Turns a cmd-scheme link into a command, page link, article, collection and page number, which
 * convert then resolves against a Template into ids. create returns null only on a URI syntax
 * error; a null or non-cmd URL yields defaults, command OPEN_PAGE and null source. A host naming a
 * plugin skips the rest of parsing.
 */
package com.cybetec.model;

import com.cybetec.model.data.Command;
import com.cybetec.model.data.Data;
import com.cybetec.model.data.Template;
import com.cybetec.plugin.GMPlugIn;
import com.cybetec.services.data.ExternalManagers;
import com.cybetec.ui.Environment;
import com.cybetec.util.Utils;
import com.cybetec.util.parser.ParseUtils;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;

public class CmdData {

    public GMPlugIn plugIn;
    public Command command = Command.OPEN_PAGE;
    public String source;
    public String collection;
    public String article;
    private boolean articleFromUrl;
    public String articleId;
    public int pageNumber;
    public int link;

    private CmdData (String browserUrl, String baseUrl) throws URISyntaxException {
        if (browserUrl == null) return;
        URI uri = new URI(browserUrl);

        if (Utils.belongToScheme(uri, "cmd")) {
            source = browserUrl;
        } else {
            return;
        }

        plugIn = ExternalManagers.createPlugIn(uri.getHost());
        if (plugIn != null) {
            article = getDataFromUrl(uri);
            command = Command.PLUGIN;
            return;
        }

        command = Command.OPEN_PAGE;
        link = -1;

        // With host h and port 3, command is Command.fromString(h) and link is 3.
        if (uri.getPort() != -1) {
            // cmd:cmd:page/article
            command = Command.fromString(uri.getHost());
            link = uri.getPort();
        } else {
            // cmd:page/article
            link = ParseUtils.parseInteger(uri.getHost(), -1);

            // A numeric host such as 12 gives link 12 under OPEN_PAGE; any other host names the
            // command and link stays -1.
            if (link == -1) {
                // cmd:cmd/article
                command = Command.fromString(uri.getHost());
            }
        }

        if (command != null && command.isInternetLink()) {
            article = getDataFromUrl(uri);
        } else {
            // A path such as /doc/ becomes doc and is flagged as a base id for convert; an empty
            // or bare / path falls back to baseUrl, which convert uses as an id directly.
            article = uri.getPath();    // geralmente path é algo como /documento

            if (article.endsWith("/")) {
                // se o usuario colocou uma barra no final, remover
                article = article.substring(0, article.length() - 1);
            }

            if (article.length() <= 1) {
                // o script nao passou o documento, usar o baseId
                article = baseUrl;
            } else {
                // remover / do inicio ( /documento )
                article = article.substring(1);
                articleFromUrl = true;
            }

            collection = uri.getQuery();    // geralmente query é o nome da colecao

            // An empty query means no collection; ?News gives news.
            if (collection != null && collection.length() == 0) {
                collection = null;
            }

            if (collection != null) {
                collection = collection.toLowerCase();
            }

            pageNumber = -1;    // geralmente fragment é o numero da pagina do documento

            String fragment = uri.getFragment();

            if (fragment != null && fragment.length() > 0) {
                // #4 gives page 4; a missing, empty or non-numeric fragment leaves -1.
                pageNumber = ParseUtils.parseInteger(fragment, -1);
            }
        }
    }

    private String getDataFromUrl(URI uri) {
        String urlString = uri.toString();
        String domain = uri.getHost();
        int uploadId = urlString.indexOf(domain) + domain.length() + 1;

        if (uploadId < urlString.length()) {
            return urlString.substring(uploadId);
        } else {
            return "";
        }
    }

    /**
     * Otherwise t must be non-null, and a link that is neither a panel link nor a page id for the
     * current Environment group and orientation is taken as a page number and replaced by the
     * matching id.
     */
    public void convert(Template t, String topArticleId) {
        if (plugIn != null || command.isInternetLink()) {
            articleId = article;
        } else {
            int group = Environment.getInstance().group;
            int orientation = Environment.getInstance().orientation;

            // pages
            if (!command.isLinkToPanel() && t.findPageById(link, group, orientation) == null) {
                link = t.findPageByPageNumber(link, group, orientation);
            }

            // articles
            if (article != null) {
                if (articleFromUrl) {
                    // Can yield null when no article has that base id.
                    articleId = t.getArticleIdByBaseId(article);
                } else {
                    articleId = article;
                }
            } else {
                // Reached only when path and baseUrl gave no article; the collection's first child
                // under topArticleId is used, and an empty list leaves articleId null.
                if (collection != null && topArticleId != null) {
                    List<Data> list = t.getChildArticles(collection, topArticleId);
                    if (list.size() > 0) {
                        Data article = list.get(0);
                        articleId = article.id;
                    }
                }
            }
        }
    }

    public static CmdData create(String browserUrl, String baseUrl) {
        CmdData res = null;

        try {
            res = new CmdData(browserUrl, baseUrl);
        } catch(URISyntaxException ex) {
        }

        return res;
    }
}
