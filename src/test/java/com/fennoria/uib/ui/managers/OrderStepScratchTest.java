package com.fennoria.uib.ui.managers;

import static com.fennoria.uib.ui.managers.OrderScreens.wrapper;
import org.junit.jupiter.api.Test;

public class OrderStepScratchTest {
    @Test
    public void dump() throws Exception {
        OrderScreens screens = OrderScreens.admin().openOrderList();
        String menu = wrapper(screens.task, "orderList_\\d+_Menu_\\d+");
        screens.open(screens.action(menu, "edit", "controller", "uibOrder", "nodeId", "orderedit", "taskId", "orderedit", "id", "1110001"));
        java.nio.file.Files.writeString(java.nio.file.Path.of("/tmp/h11b/orderpage.txt"), screens.task);
        String ans = screens.action(menu, "addchild1", "controller", "uibOrder", "nodeId", "orderaddchild1", "taskId", "orderaddchild1", "id", "1110013");
        System.out.println("ANSWER " + ans);
        screens.open(ans);
        java.nio.file.Files.writeString(java.nio.file.Path.of("/tmp/h11b/addstep.txt"), screens.task);
        String form = wrapper(screens.task, "stepEditDetailForm__\\d+");
        System.out.println("FORM " + form + " REC " + screens.fetch(form));
        screens.update(form, "Type_Step_Description", "Новый шаг", "Type_Step_Snumber", "3");
        String save = screens.action(form, "save");
        System.out.println("SAVE " + save + " ERR " + screens.lastError());
        System.out.println("ROWS " + OrderScreens.query("select string_agg(objectid||':'||coalesce(sorder,'-')||':'||coalesce(parent,'-'), ', ') from uib_step where description = 'Новый шаг'"));
    }
}
