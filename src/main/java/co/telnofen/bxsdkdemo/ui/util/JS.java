package co.telnofen.bxsdkdemo.ui.util;

/**
 * 生成隐藏网页节点的 javascript: 代码，节点不存在时不做任何事，可重复执行
 */
public class JS {

    /**
     * 隐藏所有 class 为 className 的节点
     */
    public static String getHideNodeByClassName(String className) {
        // No match gives an empty collection, so the loop does nothing.
        return "javascript:(function(){var n=document.getElementsByClassName('" + className + "');"
                + "for(var i=0;i<n.length;i++){n[i].style.display='none';}})()";
    }

    /**
     * 隐藏 class 为 className 的第 index 个节点
     */
    public static String getHideNodeByClassName(String className, int index) {
        return hide("document", "getElementsByClassName('" + className + "')", index);
    }

    /**
     * 隐藏第一个 class 为 className 的节点中 class 为 childClassName 的第 index 个节点
     */
    public static String getHideNodeByClassName(String className, String childClassName, int index) {
        return hide(first(className), "getElementsByClassName('" + childClassName + "')", index);
    }

    /**
     * 隐藏第一个 class 为 className 的节点中第 index 个 tagName 节点
     */
    public static String getHideNodeByClassAndTagName(String className, String tagName, int index) {
        return hide(first(className), "getElementsByTagName('" + tagName + "')", index);
    }

    private static String first(String className) {
        // Only the first match becomes the parent; with no match this yields undefined.
        return "document.getElementsByClassName('" + className + "')[0]";
    }

    private static String hide(String parent, String children, int index) {
        // p&& covers a missing parent and if(n) an out-of-range index, so both do nothing.
        // Example: index 7 with tag li hides the eighth li.
        return "javascript:(function(){var p=" + parent + ";var n=p&&p." + children + "[" + index + "];"
                + "if(n){n.style.display='none';}})()";
    }
}
