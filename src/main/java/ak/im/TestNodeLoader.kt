/*
 * Runs as the background body of an Anko async task. It reads a downloaded file, parses it with
 * Gson as a list of AKCDiscoverNode, saves each node, clears the node cache, stores the node ids
 * as JSON under NODES_IDS_CACHE_KEY and enables satellite lookup. The message to show is written
 * into the shared Ref, and after success or failure the UI thread dismisses the activity's
 * progress dialog and shows that message in an alert.
 */
package ak.im

import ak.db.KeyValueStorage
import ak.im.module.AKCDiscoverGlobal
import ak.im.module.AKCDiscoverNode
import ak.im.sdk.manager.AccountManager
import im.utils.FileUtil
import com.google.gson.Gson
import java.io.File
import kotlin.jvm.internal.Ref
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread

/**
 * 测试节点加载器
 * 用于解析配置文件并保存测试节点
 */
public class TestNodeLoader(
    private val file: File,
    private val result: Ref.ObjectRef<String>,
    private val activity: FeedBackActivity
) : (AnkoAsyncContext<TestNodeSetup>) -> Unit {
    
    /**
     * 执行加载并解析测试节点的任务
     * @param context Anko异步上下文
     */
    override fun invoke(context: AnkoAsyncContext<TestNodeSetup>) {
        try {
            // 读取文件内容
            val content = FileUtil.readFile(file)

            // 解析JSON为节点列表
            val nodes = Gson().fromJson<List<AKCDiscoverNode>>(content, TestNodeListType().type)

            // An empty list is thrown into the same catch as read and parse errors, so every
            // failure ends with the same message.
            if (nodes.size > 0) {
                // 保存节点到本地
                nodes.forEach { node ->
                    node.save()
                }

                // 清除节点缓存
                AKCDiscoverNode.clearNodesCache()

                // 更新节点IDs缓存
                KeyValueStorage.KV().putString(
                    AKCDiscoverGlobal.NODES_IDS_CACHE_KEY,
                    Gson().toJson(nodes.map { node -> node.id }.toList())
                )

                result.element = "已使用测试节点"
                // 允许查找卫星节点
                AccountManager.getInstance().allowFindSatellite = true
            } else {
                throw Exception()
            }
        } catch (e: Exception) {
            // This overwrites any success text, so the alert below always shows the outcome of
            // this run.
            result.element = "请检查配置文件链接是否正确"
        }

        // 更新UI
        context.uiThread {
            activity.iBaseActivity.dismissPGDialog()
            activity.iBaseActivity.showAlertDialog(result.element) {
                activity.iBaseActivity.dismissAlertDialog()
            }
        }
    }
}
