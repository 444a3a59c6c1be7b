/*
 * Part of the backend stand-in (see BackendServer): the route table. Each path the app calls
 * maps to one action over a named table, built from the generic actions in Acts; the few
 * answers that combine several tables (feed rows, cart, orders, payment, the personal centre)
 * are small functions below. Request and answer field names follow the app's callers.
 * Path lookup ignores case (the app spells controllers both ways).
 */
package com.solmeza.backend;

import com.solmeza.backend.BackendServer.Action;
import com.solmeza.backend.BackendServer.Fail;
import com.solmeza.backend.BackendServer.Req;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static com.solmeza.backend.Acts.*;
import static com.solmeza.backend.BackendServer.now;
import static com.solmeza.backend.BackendServer.str;

final class Routes {
    static final class Route {
        final Action action;
        final boolean open;

        Route(Action action, boolean open) {
            this.action = action;
            this.open = open;
        }
    }

    /** Pay type codes as the takeout order detail names them. */
    static final Map<String, String> PAY_NAMES = new HashMap<>();

    static {
        PAY_NAMES.put("ALIPAY", "支付宝");
        PAY_NAMES.put("WXPAY", "微信支付");
        PAY_NAMES.put("OUTLINEPAY", "货到付款");
        PAY_NAMES.put("WALLETPAY", "余额支付");
    }

    /** Id column per table (others: "id"). */
    static final Map<String, String> ID_COLUMNS = new HashMap<>();
    /** Extra columns that get the same id on insert. */
    static final Map<String, String[]> ID_ALIASES = new HashMap<>();

    static {
        String[] ids = {"users:userid", "tweets:tweetid", "tweet_replies:replyid", "forums:forumid", "forum_posts:postid",
                "forum_replies:replyid", "events:eventid", "gov_events:event_id", "notices:noticeid",
                "poineering:poineeringid", "ventures:venture_id", "gov_notifies:notify_id", "policies:policy_id",
                "opinions:opinion_id", "guides:guide_id", "guide_themes:theme_id", "guide_departments:department_id",
                "housekeep_appoints:appointid", "property_appoints:appoint", "gov_appoints:appointid",
                "express_orders:hairid", "expresses:expressid", "rentals:i_id", "secondhands:i_id",
                "housekeep_categories:cateid", "property_categories:cateid", "gov_categories:cateid",
                "orders:order_id", "service_funcs:funcid", "gov_funcs:funcid"};
        for (String s : ids) ID_COLUMNS.put(s.split(":")[0], s.split(":")[1]);
        ID_ALIASES.put("rentals", new String[]{"rentalid", "id"});
        ID_ALIASES.put("secondhands", new String[]{"id"});
    }

    private static Map<String, Route> map;

    private static void R(String path, Action a) {
        map.put(path.toLowerCase(), new Route(a, false));
    }

    /** A route that needs no session. */
    private static void open(String path, Action a) {
        map.put(path.toLowerCase(), new Route(a, true));
    }

    static synchronized Map<String, Route> table() {
        map = new HashMap<>();
        // ---- start / account (users, zones, codes, sessions)
        open("/user/auth/startScreen", first("start_screen"));
        R("/user/Userinfo/updateDevice", q -> updateMe(q, "device_type", "token"));
        open("/user/auth/login", Routes::login);
        R("/sns/hxfriendTwo/resetHuanxin", q -> q.myId());
        open("/user/auth/getZoneList", list("zones").noAuto());
        open("/user/auth/getVerityCode", q -> code(q, false));
        open("/user/auth/register", Routes::register);
        R("/user/Userinfo/enterInfor", q -> { profileUpdate(q); return obj("nickname", q.me().get("nickname"), "user_photo", q.me().get("photo")).run(q); });
        open("/user/auth/getVerity", q -> code(q, true));
        open("/user/auth/savePwd", Routes::savePwd);
        R("/user/myset/changePwd", Routes::changePwd);

        // ---- dynamic feed (tweets, tweet_replies, tweet_tops)
        R("/sns/tweetTwo/index", Routes::tweets);
        R("/sns/tweetTwo/pointTop", seq(member("tweet_tops", "tweetid", "tweetid", true, "is_top", "tweets", null), Routes::tweetRow));
        R("/sns/tweetTwo/deleteTop", seq(member("tweet_tops", "tweetid", "tweetid", false, "is_top", "tweets", null), Routes::tweetRow));
        R("/sns/tweetTwo/speakTweet", seq(add("tweet_replies").noRaw().who("reply_nickname=nickname", "reply_photo=photo")
                .set("tweetid", (q, r) -> q.p("tweetid")).set("content", (q, r) -> q.p("content"))
                .set("referid", (q, r) -> q.p("type").equals("two") && q.p("referid").isEmpty() ? q.p("replyid") : q.p("referid"))
                .set("to_nickname", (q, r) -> toUser(q, "nickname")).set("to_photo", (q, r) -> toUser(q, "photo")), Routes::tweetRow));
        R("/sns/tweet/deleteTweet", del("tweets", "tweetid"));
        R("/sns/tweetTwo/infoDetial", Routes::tweetDetail);
        R("/sns/tweetTwo/sendTweet", add("tweets").noRaw().who("nickname", "photo", "mobile").set("deleted", (q, r) -> "0")
                .set("content", (q, r) -> obj("text", q.p("text"), "images", q.allFiles()).run(q)).msg("发布成功"));
        R("/user/aboutus/feedback", add("feedbacks"));

        // ---- post bar (forums, forum_members, forum_posts, forum_praises, forum_replies)
        R("/sns/forum/getForum", obj("my_forum", forums(true), "recommend_forum", forums(false)));
        R("/sns/forum/addForum", member("forum_members", "forumid", "forumid", true, "is_add", "forums", "add_number"));
        R("/sns/forum/unaddForum", member("forum_members", "forumid", "forumid", false, "is_add", "forums", "add_number"));
        R("/sns/forum/index", obj("top", posts().test((q, r) -> toNum(r.get("top_time")) > 0), "info", posts().desc().limit(10)));
        R("/sns/forum/more", obj("top", posts().test((q, r) -> toNum(r.get("top_time")) > 0), "info", posts().desc()
                .test((q, r) -> !q.has("minpostid") || toNum(r.get("postid")) < toNum(q.p("minpostid"))).limit(10)));
        R("/sns/forum/praise", member("forum_praises", "postid", "postid", true, "is_praise", "forum_posts", "praise_count"));
        R("/sns/forum/unpraise", member("forum_praises", "postid", "postid", false, "is_praise", "forum_posts", "praise_count"));
        R("/sns/forum/delete", del("forum_posts", "postid"));
        R("/sns/forum/detail", obj("detail", posts().noAuto().by("postid", "postid").one(), "reply", replies().by("postid", "postid")));
        R("/sns/forum/reply", add("forum_replies").noRaw().set("postid", (q, r) -> q.p("postid")).set("content", (q, r) -> q.p("content"))
                .set("touserid", (q, r) -> q.has("userid") ? q.p("userid") : "0")
                .answer((q, r) -> { bump(q, "forum_posts", r.get("postid"), "reply_count"); return replies().where("postid", r.get("postid")).run(q); }));
        R("/sns/forum/add", add("forum_posts").noRaw().set("forumid", (q, r) -> q.p("forumid")).set("title", (q, r) -> q.p("title"))
                .set("content", (q, r) -> obj("text", q.p("text"), "images", q.allFiles()).run(q)).set("praise_count", (q, r) -> 0)
                .set("reply_count", (q, r) -> 0).set("top_time", (q, r) -> 0).set("del", (q, r) -> "0"));

        // ---- activities (events, event_members) and the government's (gov_events, gov_event_members)
        R("/sns/event/index", events("events", "eventid", "event_members").desc());
        R("/sns/event/register", join("events", "eventid", "event_members", true));
        R("/sns/event/cancel", join("events", "eventid", "event_members", false));
        R("/sns/event/eventDetail", obj("eventDetail", events("events", "eventid", "event_members").one(), "join_people", people("event_members", "eventid")));
        R("/sns/event/sendEvent", add("events").who("nickname").drop("text").set("content", (q, r) -> obj("text", q.p("text"), "images", q.allFiles()).run(q)));
        R("/government/event/index", events("gov_events", "event_id", "gov_event_members").desc());
        R("/government/event/register", join("gov_events", "event_id", "gov_event_members", true));
        R("/government/event/cancel", join("gov_events", "event_id", "gov_event_members", false));
        R("/government/event/eventDetail", obj("eventDetail", events("gov_events", "event_id", "gov_event_members").one(), "join_people", people("gov_event_members", "event_id")));
        R("/government/event/sendEvent", add("gov_events").who("nickname").drop("text")
                .set("content", (q, r) -> obj("text", q.p("text"), "images", q.files.isEmpty() ? "" : q.allFiles().get(0)).run(q)));

        // ---- friends (users, friends) and groups (groups, group_members)
        R("/sns/hxfriendTwo/showMyfriends", q -> friendsOf(q, q.myId()));
        R("/sns/hxfriendTwo/delFriend", Routes::delFriend);
        R("/sns/hxfriendTwo/getUserinfo", Routes::userInfo);
        R("/sns/hxfriendTwo/searchUser", users().test((q, r) -> contains(r, q.p("searchInfo"), "mobile", "nickname")));
        R("/sns/hxfriendTwo/getNearusers", users().test((q, r) -> !str(r.get("userid")).equals(q.myId()) && toNum(r.get("userid")) > toNum(q.p("nowUserid")))
                .with("is_send", (q, r) -> 0).limit(10));
        R("/sns/hxfriendTwo/upRemark", Routes::upRemark);
        R("/sns/hxgroupTwo/myJoingroups", obj("by_me", groups().mine("userid"), "noby_me", groups()
                .test((q, r) -> !str(r.get("userid")).equals(q.myId()) && isMember(q, "group_members", "groupid", r.get("groupid")))));
        R("/sns/hxgroupTwo/getGroupinfo", Routes::groupInfo);
        R("/sns/hxgroupTwo/removeGroupUser", Routes::removeGroupUser);
        R("/sns/hxgroupTwo/deleteGroup", Routes::deleteGroup);
        R("/sns/hxgroupTwo/upGroupInfo", q -> { group(q).put("describe", q.p("describe")); return ""; });
        R("/sns/hxgroupTwo/inviteUserlist", q -> { List<Map<String, Object>> l = friendsOf(q, q.myId()); Map<String, Object> g = group(q);
            l.removeIf(u -> isMemberOf(q, "group_members", "groupid", g.get("groupid"), u.get("userid"))); return l; });
        R("/sns/hxgroupTwo/joinGroup", Routes::joinGroup);
        R("/sns/hxgroupTwo/makeGroup", add("groups").noRaw().set("group_name", (q, r) -> q.p("group_name")).set("describe", (q, r) -> q.p("describe"))
                .file("photo").answer((q, r) -> { r.put("groupid", String.valueOf(1000000 + toInt(r.get("id"), 0)));
                    addMember(q, "group_members", "groupid", r.get("groupid"), q.myId()); return obj("groupid", r.get("groupid")).run(q); }));
        R("/sns/hxgroupTwo/getNeargroups", groups().test((q, r) -> toNum(r.get("id")) > toNum(q.p("nowGroupid"))).limit(10));
        R("/sns/hxgroupTwo/searchGroups", groups().test((q, r) -> contains(r, q.p("searchInfo"), "group_name", "groupid", "id")));
        open("/hx/callback", Routes::chatCallback);
        R("/shop/takeOut/getGoodsInfo", field(detail("goods", "id"), "info"));

        // ---- shopping home, search, lists (ads, menus, goods, shops, shop_types, promotions)
        R("/shop/Index/index", obj("recommend", goods().where("is_recommend", "1"), "ad1", ads("1"), "ad2", ads("2"), "ad3", ads("3"),
                "activity_url", field(first("app_settings"), "activity_url"), "menus", list("menus").noAuto()));
        R("/shop/Index/search", obj("shop", shops().test((q, r) -> contains(r, q.p("key"), "shop_name")),
                "goods", goods().test((q, r) -> contains(r, q.p("key"), "title", "subtitle"))));
        R("/shop/Nearby/shopType", list("shop_types").noAuto());
        R("/shop/Nearby/index", shops());
        R("/shop/TakeOut/index", q -> takeoutShops(q, "2"));
        R("/shop/Market/index", q -> takeoutShops(q, "3"));
        R("/shop/Hot/shop", q -> sortDesc(shops().rows(q), "order_count", 10));
        R("/shop/Hot/goods", q -> sortDesc(goods().rows(q), "sale_count", 10));
        R("/shop/NewShop/index", shops().where("is_new", "1"));
        R("/shop/activity/index", q -> { Map<String, Object> m = asMap(list("promotions").desc().page("list").run(q));
            m.put("url", field(first("app_settings"), "promotion_url").run(q)); return m; });

        // ---- shop, goods, reviews, favourites (collects, goods_categories, comments)
        R("/shop/Nearby/shopCenter", shop());
        R("/shop/Nearby/goodsList", goods().by("id", "shop_id").by("cat_id", "shop_cat_id", "0")
                .by("is_hot", "is_hot", "0").by("is_new", "is_new", "0").by("is_promote", "is_promote", "0"));
        R("/shop/Nearby/goodsType", obj("category", list("goods_categories").noAuto().by("id", "shop_id"), "shop_info", shop()));
        R("/shop/Nearby/shopDetail", shop());
        R("/shop/TakeOut/shopDetail", shop());
        R("/shop/Market/shopDetail", shop());
        R("/shop/Nearby/goodsDetail", goods().noAuto().by("id", "id").one());
        R("/shop/ShopComment/index", Routes::comments);
        R("/shop/Collect/add", member("collects", "shop_id", "shop_id", true, "is_collect", "shops", null));
        R("/shop/Collect/delete", member("collects", "shop_id", "shop_id", false, "is_collect", "shops", null));
        R("/shop/Collect/index", shops().noAuto().test((q, r) -> isMember(q, "collects", "shop_id", r.get("id"))));

        // ---- cart (cart), orders (orders), payment
        R("/shop/ShopCart/add", Routes::cartAdd);
        R("/shop/ShopCart/index", Routes::cart);
        R("/shop/ShopCart/delete", q -> cartDelete(q, Arrays.asList(q.p("goods_id").split(",")), null));
        R("/shop/ShopCart/delete_new", q -> { List<String> g = new ArrayList<>(), a = new ArrayList<>();
            for (Object o : asList(Json.tryParse(q.p("info")))) { g.add(str(asMap(o).get("goods_id"))); a.add(str(asMap(o).get("attribute_id"))); }
            return cartDelete(q, g, a); });
        R("/shop/commonorder/confirmOrder", Routes::confirmOrder);
        R("/shop/commonorder/addOrder", Routes::addOrder);
        R("/user/Myorder/orderPay", q -> { List<Map<String, Object>> os = orderList(q, q.p("order_list_id"));
            Map<String, Object> p = pay(q, os, str(os.get(0).get("pay_type")), sum(os, "need_to_paid"));
            return obj("pay_type", p.get("pay_type"), "data", p.get("pay_info")).run(q); });

        // ---- takeout shop & takeout orders
        R("/shop/TakeOut/shopNotice", q -> { Map<String, Object> s = asMap(shop().run(q)); return obj("shop_discount", s.get("shop_discount"), "shop_info", s).run(q); });
        R("/shop/takeOut/getShopGoods", obj("category", list("goods_categories").noAuto().by("id", "shop_id")
                .with("goods_list", (q, c) -> goods().noAuto().where("shop_cat_id", c.get("id")).with("goods_id", (q2, g) -> g.get("id"))
                        .with("cat_id", (q2, g) -> c.get("id")).with("cat_name", (q2, g) -> c.get("cat_name")).rows(q)), "shop_info", shop()));
        R("/user/takeout/index", orders().where("order_type", "takeout").desc().page("order_info"));
        R("/user/takeout/Another", q -> { Map<String, Object> o = order(q); List<Object> gl = new ArrayList<>();
            for (Object g : asList(o.get("goods_list"))) { Map<String, Object> m = asMap(g);
                gl.add(obj("goods_id", m.get("goods_id"), "goods_number", m.get("goods_number"), "shop_cat_id", m.get("shop_cat_id"), "attribute_id", m.get("attribute_id")).run(q)); }
            Map<String, Object> s = q.srv.byId("shops", o.get("shop_id"));
            return obj("shop_id", o.get("shop_id"), "show_type", s == null ? "2" : s.get("show_type"), "goods_list", gl).run(q); });
        R("/user/myorder/delete", q -> { orderList(q, q.p("order_list_id")); q.srv.table("orders").removeIf(o -> str(o.get("order_list_id")).equals(q.p("order_list_id"))); return ""; });
        R("/user/takeout/getstatus", q -> { Map<String, Object> o = copy(order(q)); if (!o.containsKey("pay_time")) o.put("pay_time", "need_pay"); return o; });
        R("/user/takeout/detail", q -> { Map<String, Object> o = copy(order(q));
            o.put("pay_type", PAY_NAMES.getOrDefault(str(o.get("pay_type")), str(o.get("pay_type")))); // shown as is; "货到付款" means cash on delivery
            return obj("order_info", o, "goods_list", o.get("goods_list"), "address_info", o.get("address_info")).run(q); });

        // ---- ordinary order lists, refund, review
        R("/user/Myorder/unPayOrder", Routes::unpaidOrders);
        R("/user/Myorder/index", orders().noAuto().where("order_type", "common").desc().page("order_info")
                .test((q, r) -> q.p("order_status").equals("3") ? Arrays.asList("3", "4").contains(str(r.get("order_status"))) : str(r.get("order_status")).equals(q.p("order_status"))));
        R("/user/index/cdKeyInfo", Routes::cdKeyInfo);
        // a takeout refund waits for the shop ("4", 退款中); an ordinary order's refund is "3"
        R("/user/Myorder/refund", q -> { Map<String, Object> o = order(q); o.put("order_status", "takeout".equals(o.get("order_type")) ? "4" : "3");
            o.put("refund_apply", q.p("refund_apply")); return ""; });
        R("/shop/ShopComment/getGoods", q -> asList(order(q).get("goods_list")));
        R("/shop/ShopComment/fileUpload", Req::allFiles);
        R("/shop/ShopComment/add", Routes::addComments);

        // ---- group purchase (groupbuys, groupbuy_regs, groupbuy_orders)
        R("/shop/groupbuy/index", list("groupbuys"));
        R("/shop/groupbuy/groupInfo", list("groupbuys").noAuto().by("id", "id").one().with("mystatus", (q, r) -> isMember(q, "groupbuy_regs", "group_id", r.get("id")) ? "1" : "0")
                .with("status", (q, r) -> groupStatus(q, r)).with("nowPrice", (q, r) -> r.get("actual_price")));
        R("/shop/groupbuy/getgroupinfo", detail("groupbuys", "id"));
        R("/shop/groupbuy/register", Routes::groupRegister);
        R("/user/groupbuyorder/deleteGroup", q -> { member("groupbuy_regs", "group_id", "group_id", false, null, "groupbuys", "register_number").run(q);
            q.srv.table("groupbuy_orders").removeIf(o -> str(o.get("group_id")).equals(q.p("group_id")) && str(o.get("userid")).equals(q.myId())); return ""; });
        R("/user/groupbuyorder/makePayInfo", q -> { Map<String, Object> o = groupOrder(q, q.p("id"));
            return obj("address", myAddress(q), "theGroupInfo", obj("group_id", o.get("group_id"), "order_id", o.get("order_id"), "title", o.get("title"), "actual_price", o.get("actual_price")), "add_address", "1").run(q); });
        R("/user/groupbuyorder/payGrouporder", Routes::payGroup);
        R("/user/groupbuyorder/index", list("groupbuy_orders").noAuto().mine("userid").desc().test((q, r) -> Arrays.asList(
                new String[][]{{}, {"0", "1", "2"}, {"3", "4"}, {"5"}, {"6"}}[Math.min(4, Math.max(0, toInt(q.p("checked"), 1)))]).contains(str(r.get("status")))));
        R("/user/Groupbuyorder/refund", q -> { for (Map<String, Object> o : q.srv.table("groupbuy_orders"))
            if (str(o.get("order_sn")).equals(q.p("order_id")) && str(o.get("userid")).equals(q.myId())) { o.put("status", "6"); o.put("refund_apply", q.p("refund_apply")); return ""; }
            throw new Fail("订单不存在"); });

        // ---- integral mall (integral_goods, integral_orders, cdkeys)
        R("/shop/IntegralShop/index", list("integral_goods").noAuto());
        R("/shop/IntegralShop/detail", detail("integral_goods", "id").with("my_integral", (q, r) -> str(q.me().get("my_integral"))));
        R("/shop/integralorder/confirmOrder", q -> { Map<String, Object> g = asMap(detail("integral_goods", "id").run(q)); int n = Math.max(1, toInt(q.p("num"), 1));
            return obj("address", myAddress(q), "goods_info", obj("id", g.get("id"), "num", n, "integral", toInt(g.get("integral"), 0) * n, "title", g.get("title"), "info", g.get("info")), "add_address", "1").run(q); });
        R("/shop/integralorder/addOrder", Routes::integralOrder);
        R("/user/Myorder/integral", list("integral_orders").noAuto().mine("userid").by("order_status", "order_status").desc());
        R("/user/index/cdKeyTwo", list("cdkeys").noAuto().mine("userid").desc());

        // ---- personal centre, profile, wallet
        R("/user/index/index", Routes::ownIndex);
        R("/user/index/registration", Routes::signIn);
        R("/main/customerhotline/index", list("hotlines").noAuto());
        R("/user/myinfo/editData", q -> { profileUpdate(q); return profile(q); });
        R("/user/myinfo/upSignature", q -> { profileUpdate(q); return profile(q); });
        R("/user/myinfo/index", q -> { Map<String, Object> m = profile(q); m.put("community_name", zoneName(q)); return obj("myInfo", m).run(q); });
        R("/main/addrecenter/index", obj("addrelist", addresses()));
        R("/main/addrecenter/addAddre", q -> q.has("address") ? add("addresses").run(q) : obj("zone_name", (Action) Routes::zoneName).run(q));
        R("/main/addrecenter/updateAddre", q -> q.has("address") ? update("addresses", "id").run(q)
                : obj("addressInfo", addresses().by("id", "id").one(), "zone_name", (Action) Routes::zoneName).run(q));
        R("/main/addrecenter/delAddre", q -> { addresses().by("id", "id").one().run(q); return del("addresses", "id").run(q); });
        R("/main/addrecenter/getDefaultAddress", q -> { Object a = myAddress(q); return obj("address", a instanceof Map ? asMap(a).get("address") : "").run(q); });
        R("/user/wallet/index", q -> obj("user_id", q.myId(), "balance", money(toNum(q.me().get("balance")))).run(q));
        R("/user/wallet/log", list("wallet_logs").noAuto().mine("user_id").desc().page("list"));
        R("/user/Recharge/index", list("recharge_configs").noAuto());
        R("/user/Recharge/pay", q -> { Map<String, Object> c = q.srv.byId("recharge_configs", q.p("config_id")); if (c == null) throw new Fail("充值金额不存在");
            Map<String, Object> r = q.srv.insert("recharges", asMap(obj("userid", q.myId(), "config_id", str(c.get("id")), "money", c.get("money"),
                    "actual_money", c.get("actual_money"), "status", "0", "create_time", now()).run(q)));
            return pay(q, Collections.singletonList(r), q.p("pay_type"), toNum(c.get("actual_money"))); });
        R("/user/card/getCardcode", q -> obj("code_verify", q.srv.newCode(str(q.me().get("mobile"))), "mobile", q.me().get("mobile")).run(q));
        R("/user/card/index", Routes::rechargeCard);
        R("/user/userclub/bonusIndex", list("bonuses").noAuto().mine("userid"));
        R("/user/issue/index", Routes::myIssues);
        R("/user/issue/issueDetail", q -> { Map<String, Object> m = issue(q, q.p("id")); m.remove("_row"); return m; });
        R("/user/issue/delete", q -> { Map<String, Object> r = issue(q, q.p("id")); q.srv.table("1".equals(r.get("issue_type")) ? "rentals" : "secondhands").remove(r.get("_row")); return ""; });
        R("/user/issue/upload_image", q -> obj("file", q.allFiles()).run(q));
        R("/user/issue/update", Routes::updateIssue);
        R("/user/myzone/index", q -> obj("default_zone", obj("name", zoneName(q)), "zoneList", list("zones").noAuto().test((x, r) -> !str(r.get("id")).equals(str(x.me().get("zone_id"))))).run(q));
        R("/user/myzone/setZone", q -> { if (q.srv.byId("zones", q.p("id")) == null) throw new Fail("小区不存在"); q.me().put("zone_id", q.p("id")); return ""; });
        R("/user/aboutus/question", list("questions").noAuto());
        R("/main/suggestion/add", add("suggestions").set("status", (q, r) -> "0").set("replay", (q, r) -> ""));
        R("/main/suggestion/index", list("suggestions").noAuto().mine("userid").desc());
        open("/main/index/index", first("app_version"));
        R("/user/aboutus/agreement", first("agreement"));
        R("/user/aboutus/getQrcode", first("qrcode"));

        // ---- service orders (housekeep_appoints, property_appoints, gov_appoints, express_orders, express_tracks, shop_applies)
        R("/service/property/myAppoint", appoints("property_appoints", "property_categories"));
        R("/service/housekeep/myAppoint", appoints("housekeep_appoints", "housekeep_categories"));
        R("/service/Government/myAppoint", appoints("gov_appoints", "gov_categories"));
        R("/service/express/expressorder", obj("orderInfo", list("express_orders").noAuto().mine("userid").desc()));
        R("/service/express/searchOnline", list("express_tracks").noAuto().by("orderNum", "orderNum").one());
        R("/user/serviceorder/shopApply", list("shop_applies").noAuto().mine("userid").desc());
        R("/service/housekeep/cancelAppoint", setMine("housekeep_appoints", "appointid", "status", "2"));
        R("/service/property/cancelAppoint", setMine("property_appoints", "appoint", "status", "2"));
        R("/service/express/expressCancel", setMine("express_orders", "hairid", "status", "3"));
        R("/service/Government/cancelAppoint", setMine("gov_appoints", "appointid", "status", "2"));
        R("/service/housekeep/evaluate", update("housekeep_appoints", "appointid").set("is_evaluate", (q, r) -> "1"));
        R("/service/property/evaluate", update("property_appoints", "appoint").set("is_evaluate", (q, r) -> "1"));
        R("/service/express/evaluate", update("express_orders", "hairid").set("is_evaluate", (q, r) -> "1"));

        // ---- service home, notices, fees, life payment
        R("/service/index/index", obj("ad", ads("service"), "three_notify", list("notices").noAuto().desc().limit(3)));
        R("/service/notify/listnotify", list("notices").noAuto().desc());
        R("/service/notify/notifydetail", detail("notices", "noticeid"));
        R("/service/Customizefee/get_type", list("fee_types").noAuto());
        R("/service/propertyfee/index", list("property_fees").noAuto().mine("userid"));
        R("/service/propertyfee/payFee", q -> { Map<String, Object> c = q.has("order_id") ? q.srv.find("custom_fees", "order_sn", q.p("order_id")) : null;
            if (c != null && str(c.get("user_id")).equals(q.myId())) return pay(q, Collections.singletonList(c), q.p("pay_type"), toNum(c.get("money")));
            Map<String, Object> f = q.srv.byId("property_fees", q.p("id"));
            if (f == null || !str(f.get("userid")).equals(q.myId())) throw new Fail("账单不存在");
            return pay(q, Collections.singletonList(f), q.p("pay_type"), toNum(f.get("cost"))); });
        R("/service/Customizefee/index", list("custom_fees").noAuto().mine("user_id").by("type_id", "type_id").desc().page("list"));
        R("/service/Customizefee/detail", list("custom_fees").noAuto().mine("user_id").by("order_sn", "order_sn").one());
        R("/service/Wec/query_province", list("provinces").noAuto());
        R("/service/Wec/query_city", list("cities"));
        R("/service/Wec/recharge_type", list("pay_projects"));
        R("/service/Wec/recharge_company", list("pay_units"));
        R("/service/Wec/recharge_way", list("pay_modes").one());
        R("/service/Wec/product_info", list("products"));
        R("/service/Wec/query_owe", q -> { Map<String, Object> b = q.srv.find("wec_bills", "account", q.p("account"));
            if (b == null) throw new Fail("未查询到该户号的账单"); Map<String, Object> m = copy(b); m.putAll(q.p); m.remove("sess_id"); return m; });

        // ---- housekeeping, property, express, rentals, second-hand, laundry, phones, apply
        R("/service/housekeep/category", tree("housekeep_categories", "cateid", "parentid", "son"));
        R("/service/housekeep/appoint", appoint("housekeep_appoints", "housekeep_categories"));
        R("/service/property/topCategory", list("property_categories").noAuto().where("parentid", "0"));
        R("/service/property/secondCategory", list("property_categories").noAuto().by("cateid", "parentid"));
        R("/service/property/addAppoint", appoint("property_appoints", "property_categories"));
        R("/service/express/index", obj("expresslist", list("expresses").noAuto()));
        R("/service/express/expressAppoint", add("express_orders").drop("default").set("status", (q, r) -> "0").set("is_evaluate", (q, r) -> "0").set("del", (q, r) -> "0")
                .set("express_name", (q, r) -> lookup(q, "expresses", r.get("expressid"), "express_name")).set("contact", (q, r) -> lookup(q, "expresses", r.get("expressid"), "contact"))
                .set("phone", (q, r) -> q.has("phone") ? q.p("phone") : q.me().get("mobile")).set("consigneename", (q, r) -> q.has("consigneename") ? q.p("consigneename") : q.me().get("nickname")));
        R("/service/Rentalhouse/index", list("rentals").desc());
        R("/service/rentalhouse/changeCount", q -> { bump(q, "rentals", q.p("i_id"), "see_count"); return ""; });
        R("/service/rentalhouse/add", add("rentals").drop("room", "hall", "bathroom").who("head=photo").files("photo").set("i_id", Routes::issueId).set("invalid", (q, r) -> "0").set("see_count", (q, r) -> 0)
                .set("apartment", (q, r) -> obj("room", q.p("room"), "hall", q.p("hall"), "bathroom", q.p("bathroom")).run(q)).set("update_time", (q, r) -> now()));
        R("/service/Secondhands/index", list("secondhands").desc());
        R("/service/Secondhands/changeCount", q -> { bump(q, "secondhands", q.p("i_id"), "see_count"); return ""; });
        R("/service/Secondhands/add", add("secondhands").owner("uid").who("head=photo").files("photo").set("i_id", Routes::issueId).set("imageurl", (q, r) -> q.files.isEmpty() ? "" : q.allFiles().get(0))
                .set("see_count", (q, r) -> 0).set("update_time", (q, r) -> now()).set("zone_id", (q, r) -> q.me().get("zone_id")));
        R("/service/laundry/index", list("shops").noAuto().where("is_laundry", "1").one());
        R("/service/Coniphone/index", tree("phones", "id", "pid", "child"));
        R("/shop/Apply/apply", add("shop_applies").set("status", (q, r) -> "0").set("zone_id", (q, r) -> q.me().get("zone_id")));
        R("/service/conservice/index", list("service_funcs").noAuto());
        R("/government/function/index", list("gov_funcs").noAuto());

        // ---- employment, government guide, notices, policies, opinions, party branch
        R("/service/poineering/listNotify", list("poineering").noAuto().desc());
        R("/service/poineering/notifydetail", detail("poineering", "poineeringid"));
        R("/government/venture/index", list("ventures").noAuto().desc().page("list"));
        R("/government/venture/venture_detail", detail("ventures", "venture_id"));
        R("/service/Government/category", tree("gov_categories", "cateid", "parentid", "son"));
        R("/service/Government/appoint", appoint("gov_appoints", "gov_categories"));
        R("/service/government/getcontent", field(detail("gov_categories", "cateid"), "text"));
        R("/government/notify/index", list("gov_notifies").noAuto().desc().page("list"));
        R("/government/notify/gov_detail", detail("gov_notifies", "notify_id"));
        R("/government/policy/index", list("policies").noAuto().desc().page("list"));
        R("/government/policy/policy_detail", detail("policies", "policy_id"));
        R("/government/opinion/getVerityCode", q -> obj("mobile", q.p("mobile"), "code_verify", q.srv.newCode(q.p("mobile"))).run(q));
        R("/government/opinion/add", seq(check((q, r) -> q.p("opinion_code_verify").equals(q.srv.verifyCode(q.p("opinion_mobile"))), "验证码错误"),
                add("opinions").drop("opinion_code_verify", "opinion_mobile").set("reply_status", (q, r) -> "1").set("reply_content", (q, r) -> "")));
        R("/government/opinion/index", list("opinions").noAuto().mine("userid").desc().page("list"));
        R("/government/guide/index", obj("theme", list("guide_themes").noAuto(), "department", list("guide_departments").noAuto()));
        R("/government/guide/search", list("guides").desc().page("list"));
        R("/government/guide/guide_detail", detail("guides", "guide_id"));
        R("/government/branch/index", first("branch"));
        R("/government/member/upload_image", q -> obj("photo", q.allFiles()).run(q));
        R("/government/member/add", add("gov_members").set("photo", (q, r) -> Json.tryParse(q.p("photo"))).set("status", (q, r) -> "0"));

        Map<String, Route> m = map;
        map = null;
        return m;
    }

    // ================================================================== selections used above

    static Sel users() {
        return list("users").noAuto().with(null, (q, r) -> { Map<String, Object> u = asMap(pub(q, r.get("userid"))); r.clear(); r.putAll(u);
            r.put("is_friend", isFriend(q, r.get("userid")) ? 1 : 0); return null; });
    }

    static Sel groups() {
        return list("groups").noAuto().with("now_number", (q, r) -> countOf(q, "group_members", "groupid", r.get("groupid")))
                .with("id", (q, r) -> str(r.get("id")));
    }

    static Sel shops() {
        return list("shops").with("is_collect", (q, r) -> isMember(q, "collects", "shop_id", r.get("id")) ? 1 : 0);
    }

    static Sel shop() {
        return shops().noAuto().by("id", "id").one().with("goods_total", (q, r) -> countOf(q, "goods", "shop_id", r.get("id")))
                .with("total", (q, r) -> countOf(q, "goods", "shop_id", r.get("id")));
    }

    static Sel goods() {
        return list("goods").join("shops", "shop_id", "shop_name", "show_type");
    }

    static Sel ads(String position) {
        return list("ads").noAuto().where("ad_position", position);
    }

    static Sel orders() {
        return list("orders").noAuto().mine("userid");
    }

    static Sel addresses() {
        return list("addresses").noAuto().mine("userid");
    }

    static Sel forums(final boolean mine) {
        return list("forums").noAuto().test((q, r) -> isMember(q, "forum_members", "forumid", r.get("forumid")) == mine);
    }

    static Sel posts() {
        return list("forum_posts").noAuto().by("forumid", "forumid").join("users", "userid", "nickname", "photo").join("forums", "forumid", "forum_title=title")
                .flag("is_praise", "forum_praises", "postid").byMe("do_delete", "userid");
    }

    static Sel replies() {
        return list("forum_replies").noAuto().with("userinfo", (q, r) -> pub(q, r.get("userid"))).with("touserinfo", (q, r) -> pub(q, r.get("touserid")));
    }

    static Sel events(String table, String key, String members) {
        return list(table).noAuto().by(key, key).join("users", "userid", "nickname").flag("is_join", members, key).byMe("by_me", "userid")
                .count("attend_count", members, key);
    }

    static Action join(String table, String key, String members, boolean on) {
        return q -> {
            Map<String, Object> e = q.srv.byId(table, q.p(key));
            if (on && e != null && toInt(e.get("person_limit"), 0) > 0 && countOf(q, members, key, q.p(key)) >= toInt(e.get("person_limit"), 0))
                throw new Fail("报名人数已满");
            if (on && e != null && toNum(e.get("deadline")) > 0 && toNum(e.get("deadline")) < now()) throw new Fail("报名已截止");
            return member(members, key, key, on, "is_join", table, "attend_count").run(q);
        };
    }

    static Action people(String members, String key) {
        return q -> {
            List<Object> l = new ArrayList<>();
            for (Map<String, Object> m : q.srv.table(members))
                if (str(m.get(key)).equals(q.p(key))) {
                    Map<String, Object> u = q.srv.user(m.get("userid"));
                    if (u != null) l.add(obj("nickname", u.get("nickname"), "photo", u.get("photo"), "age", u.get("age"), "sex", u.get("sex"), "mobile", u.get("mobile")).run(q));
                }
            return l;
        };
    }

    static Sel appoints(String table, String cats) {
        return list(table).noAuto().mine("userid").desc().with("category", (q, r) -> obj("cateid", r.get("cateid"), "cate_name", lookup(q, cats, r.get("cateid"), "cate_name")).run(q));
    }

    static Put appoint(String table, String cats) {
        return add(table).files("info_imgs").set("status", (q, r) -> "0").set("is_evaluate", (q, r) -> "0").set("del", (q, r) -> "0")
                .set("category", (q, r) -> { if (q.srv.byId(cats, r.get("cateid")) == null) throw new Fail("服务类别不存在");
                    return obj("cateid", r.get("cateid"), "cate_name", lookup(q, cats, r.get("cateid"), "cate_name")).run(q); })
                .set("address", (q, r) -> q.has("address") ? q.p("address") : str(asMap(myAddress(q)).get("address")));
    }

    /** Rows with parent "0" (or none), each with its children under childKey; parents without children are left out. */
    static Action tree(String table, String id, String parent, String childKey) {
        return q -> {
            List<Object> out = new ArrayList<>();
            List<Map<String, Object>> rows = q.srv.table(table);
            for (Map<String, Object> r : rows) {
                if (!str(r.get(parent)).isEmpty() && !str(r.get(parent)).equals("0")) continue;
                List<Object> kids = new ArrayList<>();
                for (Map<String, Object> k : rows) if (str(k.get(parent)).equals(str(r.get(id)))) kids.add(copy(k));
                if (kids.isEmpty()) continue;
                Map<String, Object> c = copy(r);
                c.put(childKey, kids);
                out.add(c);
            }
            return out;
        };
    }

    static Action setMine(String table, String param, String col, String value) {
        return q -> {
            Map<String, Object> r = q.srv.byId(table, q.p(param));
            if (r == null || !str(r.get("userid")).equals(q.myId())) throw new Fail("订单不存在");
            r.put(col, value);
            if (q.has("cancel_reason")) r.put("cancel_reason", q.p("cancel_reason"));
            return "";
        };
    }

    // ================================================================== account

    static Object login(Req q) {
        Map<String, Object> u = q.srv.find("users", "mobile", q.p("mobile"));
        if (u == null) throw new Fail("账号不存在");
        if (!str(u.get("password")).equals(q.p("password"))) throw new Fail("密码错误");
        return obj("sess_id", q.srv.openSession(str(u.get("userid"))), "userid", u.get("userid"), "user_photo", u.get("photo"), "nickname", u.get("nickname")).run(q);
    }

    static Object code(Req q, boolean mustExist) {
        String mobile = q.p("mobile");
        if (!mobile.matches("1\\d{10}")) throw new Fail("手机号格式不正确");
        Map<String, Object> u = q.srv.find("users", "mobile", mobile);
        if (mustExist && u == null) throw new Fail("该手机号未注册");
        if (!mustExist && u != null) throw new Fail("该手机号已注册");
        return obj("mobile", mobile, "code_verify", q.srv.newCode(mobile), "userid", u == null ? "" : u.get("userid")).run(q);
    }

    static Object register(Req q) {
        if (q.srv.find("users", "mobile", q.p("mobile")) != null) throw new Fail("该手机号已注册");
        if (q.p("password").length() < 6) throw new Fail("密码至少6位");
        Map<String, Object> u = new LinkedHashMap<>();
        u.put("mobile", q.p("mobile"));
        u.put("password", q.p("password"));
        u.put("zone_id", q.p("zone_id"));
        u.put("nickname", "");
        u.put("photo", "");
        u.put("sex", "0");
        u.put("my_integral", "0");
        u.put("balance", "0.00");
        u.put("create_time", now());
        q.srv.insert("users", u);
        return obj("sess_id", q.srv.openSession(str(u.get("userid"))), "userid", u.get("userid")).run(q);
    }

    static Object savePwd(Req q) {
        Map<String, Object> u = q.srv.find("users", "mobile", q.p("mobile"));
        if (u == null || !str(u.get("userid")).equals(q.p("userid"))) throw new Fail("该手机号未注册");
        if (!q.p("newPwd").equals(q.p("confirmPwd"))) throw new Fail("两次输入的密码不一致");
        if (q.p("newPwd").length() < 6) throw new Fail("密码至少6位");
        u.put("password", q.p("newPwd"));
        return "";
    }

    static Object changePwd(Req q) {
        if (!str(q.me().get("password")).equals(q.p("password"))) throw new Fail("原密码错误");
        if (!q.p("newPwd").equals(q.p("confirmPwd"))) throw new Fail("两次输入的密码不一致");
        if (q.p("newPwd").length() < 6) throw new Fail("密码至少6位");
        q.me().put("password", q.p("newPwd"));
        return "";
    }

    static Object updateMe(Req q, String... fields) {
        for (String f : fields) if (q.has(f)) q.me().put(f, q.p(f));
        return "";
    }

    static void profileUpdate(Req q) {
        updateMe(q, "nickname", "sex", "birthday", "signature");
        if (!q.files.isEmpty()) q.me().put("photo", q.allFiles().get(0));
    }

    static Map<String, Object> profile(Req q) {
        Map<String, Object> u = q.me();
        return asMap(obj("photo", u.get("photo"), "nickname", u.get("nickname"), "sex", str(u.get("sex")), "birthday", u.get("birthday"),
                "signature", u.get("signature"), "age", age(u)).run(q));
    }

    /** Whole years since the stored birthday (Unix seconds); "" without one. */
    static String age(Map<String, Object> u) {
        if (toNum(u.get("birthday")) <= 0) return "";
        Calendar born = Calendar.getInstance(), now = Calendar.getInstance();
        born.setTimeInMillis((long) toNum(u.get("birthday")) * 1000);
        int years = now.get(Calendar.YEAR) - born.get(Calendar.YEAR);
        born.set(Calendar.YEAR, now.get(Calendar.YEAR));
        return String.valueOf(now.get(Calendar.DAY_OF_YEAR) < born.get(Calendar.DAY_OF_YEAR) ? years - 1 : years);
    }

    static Object zoneName(Req q) {
        return lookup(q, "zones", q.me().get("zone_id"), "name");
    }

    // ================================================================== feed

    static Object tweets(Req q) {
        List<Map<String, Object>> l = new ArrayList<>(q.srv.table("tweets"));
        Collections.reverse(l);
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> t : l) {
            if (str(t.get("deleted")).equals("1")) continue;
            if (q.has("user_id") && !str(t.get("userid")).equals(q.p("user_id"))) continue;
            if (q.p("way").equals("down") && q.has("nowTweetid") && toNum(t.get("tweetid")) >= toNum(q.p("nowTweetid"))) continue;
            out.add(row(q, t));
            if (out.size() == 10) break;
        }
        return out;
    }

    static Object tweetRow(Req q) {
        Map<String, Object> t = q.srv.byId("tweets", q.p("tweetid"));
        if (t == null) throw new Fail("动态不存在");
        return row(q, t);
    }

    private static Map<String, Object> row(Req q, Map<String, Object> t) {
        Map<String, Object> tweet = copy(t);
        Map<String, Object> u = q.srv.user(t.get("userid"));
        if (u != null) for (String f : new String[]{"nickname", "photo", "mobile"}) tweet.put(f, u.get(f));
        tweet.put("by_me", str(t.get("userid")).equals(q.myId()) ? "1" : "0");
        List<Object> items = new ArrayList<>();
        for (Map<String, Object> r : q.srv.table("tweet_replies")) if (str(r.get("tweetid")).equals(str(t.get("tweetid")))) items.add(copy(r));
        return asMap(obj("tweet", tweet, "reply", obj("items", items), "top",
                obj("number", countOf(q, "tweet_tops", "tweetid", t.get("tweetid")), "is_top", isMember(q, "tweet_tops", "tweetid", t.get("tweetid")) ? "1" : "0")).run(q));
    }

    static Object tweetDetail(Req q) {
        Map<String, Object> row = asMap(tweetRow(q));
        Map<String, Object> info = asMap(row.get("tweet"));
        info.put("my_nickname", q.me().get("nickname"));
        List<Object> tops = new ArrayList<>();
        for (Map<String, Object> t : q.srv.table("tweet_tops"))
            if (str(t.get("tweetid")).equals(q.p("tweetid"))) tops.add(obj("top_nickname", lookup(q, "users", t.get("userid"), "nickname")).run(q));
        return obj("tweetInfo", info, "topInfo", tops, "replyInfo", asMap(row.get("reply")).get("items"), "is_top", asMap(row.get("top")).get("is_top")).run(q);
    }

    static Object toUser(Req q, String field) {
        if (!q.p("type").equals("two") || !q.has("userid")) return "";
        return lookup(q, "users", q.p("userid"), field);
    }

    // ================================================================== friends and groups

    static boolean isFriend(Req q, Object userid) {
        return q.user != null && isMemberOf(q, "friends", "friendid", userid, q.myId());
    }

    static List<Map<String, Object>> friendsOf(Req q, String me) {
        List<Map<String, Object>> l = new ArrayList<>();
        for (Map<String, Object> f : q.srv.table("friends"))
            if (str(f.get("userid")).equals(me)) {
                Map<String, Object> u = q.srv.user(f.get("friendid"));
                if (u != null) {
                    Map<String, Object> m = asMap(pub(q, u.get("userid")));
                    m.put("remark", f.get("remark"));
                    l.add(m);
                }
            }
        return l;
    }

    static Object pub(Req q, Object userid) {
        Map<String, Object> u = q.srv.user(userid);
        if (u == null) return obj("userid", str(userid), "nickname", "", "photo", "").run(q);
        return obj("userid", u.get("userid"), "mobile", u.get("mobile"), "photo", u.get("photo"), "nickname", u.get("nickname"),
                "signature", u.get("signature"), "age", u.get("age"), "sex", str(u.get("sex"))).run(q);
    }

    static Map<String, Object> userByMobile(Req q) {
        Map<String, Object> u = q.srv.find("users", "mobile", q.p("mobile"));
        if (u == null) throw new Fail("用户不存在");
        return u;
    }

    static Object delFriend(Req q) {
        String other = str(userByMobile(q).get("userid")), me = q.myId();
        q.srv.table("friends").removeIf(f -> str(f.get("userid")).equals(me) && str(f.get("friendid")).equals(other)
                || str(f.get("userid")).equals(other) && str(f.get("friendid")).equals(me));
        return "";
    }

    static Object userInfo(Req q) {
        Map<String, Object> u = userByMobile(q);
        Map<String, Object> m = asMap(pub(q, u.get("userid")));
        m.put("birthday", u.get("birthday"));
        m.put("zone_name", lookup(q, "zones", u.get("zone_id"), "name"));
        m.put("is_friend", isFriend(q, u.get("userid")) ? 1 : 0);
        Map<String, Object> f = null;
        for (Map<String, Object> x : q.srv.table("friends"))
            if (str(x.get("userid")).equals(q.myId()) && str(x.get("friendid")).equals(str(u.get("userid")))) f = x;
        m.put("remark", f == null ? "" : f.get("remark"));
        List<Object> imgs = new ArrayList<>();
        for (Map<String, Object> t : q.srv.table("tweets"))
            if (str(t.get("userid")).equals(str(u.get("userid"))) && t.get("content") instanceof Map) imgs.addAll(asList(asMap(t.get("content")).get("images")));
        m.put("twitter_imgs", imgs.size() > 3 ? new ArrayList<>(imgs.subList(0, 3)) : imgs);
        return m;
    }

    static Object upRemark(Req q) {
        for (Map<String, Object> f : q.srv.table("friends"))
            if (str(f.get("userid")).equals(q.myId()) && str(f.get("friendid")).equals(q.p("f_id"))) {
                f.put("remark", q.p("remark"));
                return "";
            }
        throw new Fail("对方不是你的好友");
    }

    static Map<String, Object> group(Req q) {
        Map<String, Object> g = q.srv.find("groups", "groupid", q.p("groupid"));
        if (g == null) throw new Fail("群组不存在");
        return g;
    }

    static Object groupInfo(Req q) {
        Map<String, Object> g = copy(group(q));
        List<Object> members = new ArrayList<>();
        for (Map<String, Object> m : q.srv.table("group_members"))
            if (str(m.get("groupid")).equals(str(g.get("groupid")))) {
                Map<String, Object> u = asMap(pub(q, m.get("userid")));
                u.put("by_me", str(m.get("userid")).equals(str(g.get("userid"))) ? 1 : 0);
                members.add(u);
            }
        g.put("id", str(g.get("id")));
        g.put("menbers", members);
        g.put("count", members.size());
        g.put("is_master", str(g.get("userid")).equals(q.myId()) ? 1 : 0);
        return g;
    }

    static Object removeGroupUser(Req q) {
        Map<String, Object> g = group(q);
        String who = q.myId();
        if (q.has("mobile")) {
            if (!str(g.get("userid")).equals(q.myId())) throw new Fail("只有群主可以移除成员");
            who = str(userByMobile(q).get("userid"));
        }
        final String w = who;
        q.srv.table("group_members").removeIf(m -> str(m.get("groupid")).equals(str(g.get("groupid"))) && str(m.get("userid")).equals(w));
        return "";
    }

    static Object deleteGroup(Req q) {
        Map<String, Object> g = group(q);
        if (!str(g.get("userid")).equals(q.myId())) throw new Fail("只有群主可以解散群组");
        q.srv.table("groups").remove(g);
        q.srv.table("group_members").removeIf(m -> str(m.get("groupid")).equals(str(g.get("groupid"))));
        return "";
    }

    static Object joinGroup(Req q) {
        Map<String, Object> g = group(q);
        for (String mobile : q.p("mobile").split(",")) {
            Map<String, Object> u = q.srv.find("users", "mobile", mobile.trim());
            if (u != null && !isMemberOf(q, "group_members", "groupid", g.get("groupid"), u.get("userid")))
                addMember(q, "group_members", "groupid", g.get("groupid"), u.get("userid"));
        }
        return "";
    }

    /**
     * The chat service's server callback (the chat stand-in, com.easemob): event, from (the
     * account that acts), mobile (the account it is about), groupid. contact_agreed makes the
     * friends on both sides, group_accepted the member (as joinGroup); a request that names a
     * group is answered with its name, owner and members' mobiles.
     */
    static Object chatCallback(Req q) {
        if (q.p("event").equals("contact_agreed")) {
            Map<String, Object> a = q.srv.find("users", "mobile", q.p("from")), b = userByMobile(q);
            if (a == null) throw new Fail("用户不存在");
            befriend(q, a.get("userid"), b.get("userid"));
            befriend(q, b.get("userid"), a.get("userid"));
        }
        if (q.p("event").equals("group_accepted")) joinGroup(q);
        if (!q.has("groupid")) return "";
        Map<String, Object> g = group(q);
        List<Object> members = new ArrayList<>();
        for (Map<String, Object> m : q.srv.table("group_members"))
            if (str(m.get("groupid")).equals(str(g.get("groupid")))) members.add(lookup(q, "users", m.get("userid"), "mobile"));
        return obj("group_name", g.get("group_name"), "owner", lookup(q, "users", g.get("userid"), "mobile"), "members", members).run(q);
    }

    static void befriend(Req q, Object userid, Object friendid) {
        if (!isMemberOf(q, "friends", "friendid", friendid, userid))
            q.srv.insert("friends", asMap(obj("userid", str(userid), "friendid", str(friendid), "remark", "").run(q)));
    }

    static boolean isMemberOf(Req q, String table, String col, Object key, Object userid) {
        for (Map<String, Object> r : q.srv.table(table))
            if (str(r.get(col)).equals(str(key)) && str(r.get("userid")).equals(str(userid))) return true;
        return false;
    }

    static void addMember(Req q, String table, String col, Object key, Object userid) {
        Map<String, Object> r = new LinkedHashMap<>();
        r.put(col, str(key));
        r.put("userid", str(userid));
        r.put("create_time", now());
        q.srv.insert(table, r);
    }

    // ================================================================== shops, cart, orders, payment

    static Object takeoutShops(Req q, String showType) {
        List<Map<String, Object>> l = shops().noAuto().where("show_type", showType).rows(q);
        String right = q.p("right");
        l.removeIf(s -> {
            switch (right) {
                case "full_cut": return !hasType(s.get("shop_discount"), "1");
                case "full_free": return !hasType(s.get("shop_discount"), "2");
                case "full_give": return !hasType(s.get("shop_discount"), "3");
                case "has_invoice": return !hasType(s.get("shop_flag"), "1");
                case "delivery_free": return toNum(s.get("delivery_price")) > 0;
                case "send_zero": return toNum(s.get("send_price")) > 0;
                default: return false;
            }
        });
        final String key = q.p("left").equals("send_low") ? "send_price" : q.p("left").equals("delivery_low") ? "delivery_price" : null;
        if (key != null) l.sort((a, b) -> Double.compare(toNum(a.get(key)), toNum(b.get(key))));
        return l;
    }

    static boolean hasType(Object list, String type) {
        for (Object o : asList(list)) if (str(asMap(o).get("type")).equals(type)) return true;
        return false;
    }

    static Object comments(Req q) {
        List<Map<String, Object>> l = list("comments").noAuto().by("shop_id", "shop_id").by("goods_id", "goods_id").desc().rows(q);
        int page = Math.max(1, toInt(q.p("page"), 1));
        int from = Math.min(l.size(), (page - 1) * PAGE_SIZE);
        return obj("ret", new ArrayList<>(l.subList(from, Math.min(l.size(), from + PAGE_SIZE))), "page", obj("total", l.size(), "curPage", page)).run(q);
    }

    static Object cartAdd(Req q) {
        Map<String, Object> g = q.srv.byId("goods", q.p("goods_id"));
        if (g == null) throw new Fail("商品不存在");
        for (Map<String, Object> c : q.srv.table("cart"))
            if (str(c.get("userid")).equals(q.myId()) && str(c.get("goods_id")).equals(q.p("goods_id")) && str(c.get("attribute_id")).equals(q.p("attribute_id"))) {
                c.put("num", toInt(c.get("num"), 0) + 1);
                return "";
            }
        String attrName = "";
        for (Object a : asList(g.get("goods_attribute"))) if (str(asMap(a).get("id")).equals(q.p("attribute_id"))) attrName = str(asMap(a).get("attribute_name"));
        Map<String, Object> c = asMap(obj("userid", q.myId(), "goods_id", q.p("goods_id"), "shop_id", str(g.get("shop_id")), "num", 1,
                "attribute_id", q.p("attribute_id"), "attribute_name", attrName, "create_time", now()).run(q));
        q.srv.insert("cart", c);
        return "";
    }

    static Object cart(Req q) {
        Map<String, Map<String, Object>> byShop = new LinkedHashMap<>();
        for (Map<String, Object> c : q.srv.table("cart")) {
            if (!str(c.get("userid")).equals(q.myId())) continue;
            Map<String, Object> g = q.srv.byId("goods", c.get("goods_id"));
            if (g == null) continue;
            String sid = str(g.get("shop_id"));
            Map<String, Object> s = byShop.get(sid);
            if (s == null) {
                Map<String, Object> shop = q.srv.byId("shops", sid);
                s = asMap(obj("shop_id", sid, "shop_name", shop == null ? "" : shop.get("shop_name"), "shop_logo", shop == null ? "" : shop.get("shop_logo"),
                        "goods_amount", "0.00", "goods_list", new ArrayList<>()).run(q));
                byShop.put(sid, s);
            }
            Map<String, Object> item = asMap(obj("userid", q.myId(), "goods_id", str(g.get("id")), "num", str(c.get("num")), "title", g.get("title"),
                    "subtitle", g.get("subtitle"), "original_price", g.get("original_price"), "now_price", g.get("now_price"), "home_img", g.get("home_img"),
                    "inventory", str(g.get("inventory")), "is_inventory", str(g.get("is_inventory")), "max_buy", str(g.get("max_buy")),
                    "attribute_name", c.get("attribute_name"), "attribute_id", c.get("attribute_id")).run(q));
            asList(s.get("goods_list")).add(item);
            s.put("goods_amount", money(toNum(s.get("goods_amount")) + toNum(g.get("now_price")) * toInt(c.get("num"), 1)));
        }
        return new ArrayList<>(byShop.values());
    }

    static Object cartDelete(Req q, List<String> goodsIds, List<String> attrIds) {
        Iterator<Map<String, Object>> it = q.srv.table("cart").iterator();
        while (it.hasNext()) {
            Map<String, Object> c = it.next();
            if (!str(c.get("userid")).equals(q.myId())) continue;
            for (int i = 0; i < goodsIds.size(); i++)
                if (goodsIds.get(i).trim().equals(str(c.get("goods_id"))) && (attrIds == null || attrIds.get(i).equals(str(c.get("attribute_id"))))) {
                    it.remove();
                    break;
                }
        }
        return "";
    }

    static Object myAddress(Req q) {
        List<Map<String, Object>> l = addresses().rows(q);
        for (Map<String, Object> a : l) if ("1".equals(str(a.get("is_default")))) return a;
        return l.isEmpty() ? "" : l.get(0);
    }

    /** Prices a shop_list as sent by the cart or goods screens. */
    static List<Object> priceShops(Req q, Object shopList) {
        List<Object> out = new ArrayList<>();
        for (Object o : asList(shopList)) {
            Map<String, Object> in = asMap(o);
            Map<String, Object> shop = q.srv.byId("shops", in.get("shop_id"));
            if (shop == null) throw new Fail("店铺不存在");
            double amount = 0;
            List<Object> items = new ArrayList<>();
            for (Object go : asList(in.get("goods_list"))) {
                Map<String, Object> gi = asMap(go);
                Map<String, Object> g = q.srv.byId("goods", gi.get("goods_id"));
                if (g == null) throw new Fail("商品不存在");
                int num = Math.max(1, toInt(gi.get("num"), 1));
                amount += toNum(g.get("now_price")) * num;
                Map<String, Object> item = asMap(obj("goods_id", str(g.get("id")), "num", num, "title", g.get("title"), "subtitle", g.get("subtitle"),
                        "original_price", g.get("original_price"), "now_price", g.get("now_price"), "home_img", g.get("home_img"),
                        "attribute_name", gi.get("attribute_name") == null ? "" : gi.get("attribute_name"), "attribute_id", str(gi.get("attribute_id")),
                        "shop_cat_id", str(g.get("shop_cat_id")), "send_integral", str(g.get("send_integral"))).run(q));
                items.add(item);
            }
            double cut = 0, delivery = toNum(shop.get("delivery_price"));
            Map<String, Object> discount = new LinkedHashMap<>();
            for (Object d : asList(shop.get("shop_discount"))) {
                Map<String, Object> dm = asMap(d);
                for (Object c : asList(dm.get("content"))) {
                    Map<String, Object> cm = asMap(c);
                    if (amount < toNum(cm.get("full"))) continue;
                    String t = str(dm.get("type"));
                    if (t.equals("1") && toNum(cm.get("cut")) > cut) { cut = toNum(cm.get("cut")); discount.put("full_cut", cm); }
                    if (t.equals("2")) { delivery = 0; discount.put("full_free", cm.get("full")); }
                    if (t.equals("3")) discount.put("full_give", obj("full", cm.get("full"), "give", "1", "goods_name", cm.get("goods_name")).run(q));
                }
            }
            Map<String, Object> s = asMap(obj("shop_id", str(shop.get("id")), "shop_name", shop.get("shop_name"), "shop_logo", shop.get("shop_logo"),
                    "show_type", str(shop.get("show_type")), "goods_list", items, "goods_amount", money(amount), "delivery_price", money(delivery),
                    "order_amount", money(Math.max(0, amount + delivery - cut)), "bonus_money", "0.00", "discount", discount,
                    "invoice", hasType(shop.get("shop_flag"), "1") ? 1 : 0, "cut", money(cut)).run(q));
            out.add(s);
        }
        if (out.isEmpty()) throw new Fail("没有要结算的商品");
        return out;
    }

    static Object confirmOrder(Req q) {
        List<Object> shops = priceShops(q, Json.tryParse(q.p("shop_list")));
        double total = 0, cut = 0, free = 0;
        int send = 0;
        boolean takeout = false;
        Map<String, Object> first = q.srv.byId("shops", asMap(shops.get(0)).get("shop_id"));
        for (Object o : shops) {
            Map<String, Object> s = asMap(o);
            total += toNum(s.get("order_amount"));
            cut += toNum(s.get("cut"));
            if (asMap(s.get("discount")).containsKey("full_free")) free += toNum(first.get("delivery_price"));
            takeout |= !str(s.get("show_type")).equals("1");
            for (Object g : asList(s.get("goods_list"))) send += toInt(asMap(g).get("send_integral"), 0) * toInt(asMap(g).get("num"), 1);
        }
        int mine = toInt(q.me().get("my_integral"), 0);
        int use = (int) Math.min(mine, Math.floor(total * 100 * 0.1));
        List<Object> pays = new ArrayList<>();
        for (String p : new String[]{"alipay", "wxpay", "hdpay", "walletpay"}) pays.add(obj("payname", p).run(q));
        return obj("address", myAddress(q), "shop_list", shops, "use_integral", use, "bonus_list", list("bonuses").noAuto().mine("userid").where("status", "0").test((x, b) -> reaches(b, shops)),
                "send_integral", send, "my_integral", mine, "integral_money", money(use / 100.0), "need_to_paid", money(total), "add_address", "1",
                "is_takeout", takeout ? 1 : 0, "open_time", todayAt(first.get("open_time")), "close_time", closeAt(first.get("open_time"), first.get("close_time")),
                "discount_sum", obj("full_cut", money(cut), "full_free", money(free)), "pay_type", pays).run(q);
    }

    /** Whether priced shops reach a red packet's money_limit: their goods, or its own shop's where it names one. */
    static boolean reaches(Map<String, Object> bonus, List<Object> shops) {
        String shop = str(bonus.get("shop_id"));
        boolean any = false;
        double amount = 0;
        for (Object o : shops)
            if (shop.isEmpty() || shop.equals("0") || shop.equals(str(asMap(o).get("shop_id")))) {
                any = true;
                amount += toNum(asMap(o).get("goods_amount"));
            }
        return any && amount >= toNum(bonus.get("money_limit"));
    }

    /** A shop's "HH:mm" hour as Unix seconds of today. */
    static long todayAt(Object hhmm) {
        String[] t = str(hhmm).split(":");
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, toInt(t[0], 0));
        c.set(Calendar.MINUTE, t.length > 1 ? toInt(t[1], 0) : 0);
        c.set(Calendar.SECOND, 0);
        return c.getTimeInMillis() / 1000;
    }

    /** The closing hour as Unix seconds; one not after the opening hour is the next day's (open past midnight). */
    static long closeAt(Object open, Object close) {
        long c = todayAt(close);
        return c <= todayAt(open) ? c + 86400 : c;
    }

    static Object addOrder(Req q) {
        if (q.has("order_list_id")) {
            // paying again for the same orders, with the pay type chosen now
            List<Map<String, Object>> os = orderList(q, q.p("order_list_id"));
            String again = str(asMap(Json.tryParse(q.p("order_info"))).get("pay_type"));
            Map<String, Object> p = pay(q, os, again.isEmpty() ? str(os.get(0).get("pay_type")) : again, sum(os, "need_to_paid"));
            int send = 0;
            for (Map<String, Object> o : os)
                for (Object g : asList(o.get("goods_list"))) send += toInt(lookup(q, "goods", asMap(g).get("goods_id"), "send_integral"), 0) * toInt(asMap(g).get("goods_number"), 1);
            p.put("send_integral", send);
            p.put("order_list_id", q.p("order_list_id"));
            p.put("order_id", os.get(0).get("order_id"));
            return p;
        }
        Map<String, Object> info = asMap(Json.tryParse(q.p("order_info")));
        if (info.isEmpty()) throw new Fail("订单信息不完整");
        Object address = q.srv.byId("addresses", info.get("address_id"));
        List<Object> shops = priceShops(q, info.get("shop_list") instanceof String ? Json.tryParse(str(info.get("shop_list"))) : info.get("shop_list"));
        long maxList = 0;
        for (Map<String, Object> o : q.srv.table("orders")) maxList = Math.max(maxList, (long) toNum(o.get("order_list_id")));
        String listId = String.valueOf(maxList + 1);
        double integralMoney = 0;
        int useIntegral = 0;
        if ("1".equals(str(info.get("is_use_integral")))) {
            double total = 0;
            for (Object o : shops) total += toNum(asMap(o).get("order_amount"));
            useIntegral = (int) Math.min(toInt(q.me().get("my_integral"), 0), Math.floor(total * 100 * 0.1));
            integralMoney = useIntegral / 100.0;
            q.me().put("my_integral", String.valueOf(toInt(q.me().get("my_integral"), 0) - useIntegral));
        }
        Map<String, Object> bonus = q.srv.byId("bonuses", info.get("bonus_id"));
        double bonusMoney = bonus != null && str(bonus.get("userid")).equals(q.myId()) && "0".equals(str(bonus.get("status"))) && reaches(bonus, shops) ? toNum(bonus.get("bonus_money")) : 0;
        if (bonus != null && bonusMoney > 0) bonus.put("status", "1");
        List<Map<String, Object>> made = new ArrayList<>();
        int send = 0;
        String payType = str(info.get("pay_type")).isEmpty() ? "ALIPAY" : str(info.get("pay_type"));
        for (Object o : shops) {
            Map<String, Object> s = asMap(o);
            List<Object> gl = new ArrayList<>();
            String names = "";
            for (Object go : asList(s.get("goods_list"))) {
                Map<String, Object> g = asMap(go);
                send += toInt(g.get("send_integral"), 0) * toInt(g.get("num"), 1);
                names += (names.isEmpty() ? "" : ",") + g.get("title");
                gl.add(obj("goods_id", g.get("goods_id"), "goods_name", g.get("title"), "goods_number", str(g.get("num")), "goods_price", g.get("now_price"),
                        "attribute_name", g.get("attribute_name"), "attribute_id", g.get("attribute_id"), "home_img", g.get("home_img"),
                        "shop_id", s.get("shop_id"), "shop_cat_id", g.get("shop_cat_id"), "goods_image", g.get("home_img"), "praise", "0").run(q));
            }
            double amount = toNum(s.get("order_amount"));
            double due = made.isEmpty() ? Math.max(0, amount - integralMoney - bonusMoney) : amount;
            Map<String, Object> order = asMap(obj("order_list_id", listId, "order_sn", String.valueOf(now()) + listId + (made.size() + 1), "userid", q.myId(),
                    "shop_id", s.get("shop_id"), "shop_name", s.get("shop_name"), "shop_logo", s.get("shop_logo"),
                    "order_type", str(s.get("show_type")).equals("1") ? "common" : "takeout", "order_status", "0", "goods_list", gl,
                    "goods_count", gl.size(), "goods_name", names, "goods_total", gl.size(), "order_amount", money(amount), "need_to_paid", money(due),
                    "shipping_fee", s.get("delivery_price"), "send_price", lookup(q, "shops", s.get("shop_id"), "send_price"),
                    "pay_type", payType, "remark", str(info.get("remark")), "discount", s.get("discount"), "address_id", str(info.get("address_id")),
                    "address_info", address == null ? "" : address, "add_time", now(), "delivery_time", str(info.get("delivery_time")),
                    "invoice_info", str(info.get("invoice_info")), "bonus_money", money(made.isEmpty() ? bonusMoney : 0),
                    "use_integral", made.isEmpty() ? useIntegral : 0, "integral_money", money(made.isEmpty() ? integralMoney : 0),
                    "total_integral", 0, "is_comment", "0", "refund_reply", "", "mobile", lookup(q, "shops", s.get("shop_id"), "mobile")).run(q));
            q.srv.insert("orders", order);
            made.add(order);
            if ("1".equals(str(info.get("cart")))) {
                List<String> ids = new ArrayList<>(), attrs = new ArrayList<>();
                for (Object go : asList(s.get("goods_list"))) { ids.add(str(asMap(go).get("goods_id"))); attrs.add(str(asMap(go).get("attribute_id"))); }
                cartDelete(q, ids, attrs);
            }
        }
        Map<String, Object> p = pay(q, made, payType, sum(made, "need_to_paid"));
        p.put("send_integral", send);
        p.put("order_list_id", listId);
        p.put("order_id", made.get(0).get("order_id"));
        return p;
    }

    /**
     * Payment as the stand-in does it: Alipay and WeChat get an order to pay that stays unpaid
     * here (the billing stand-ins answer unpaid); the wallet pays from the balance; cash on
     * delivery leaves the orders as they are ("0": waiting for the shop to take them).
     */
    static Map<String, Object> pay(Req q, List<Map<String, Object>> rows, String payType, double amount) {
        String type = payType.toUpperCase();
        String ref = str(rows.get(0).containsKey("order_sn") ? rows.get(0).get("order_sn") : "R" + now() + rows.get(0).get("id"));
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("pay_type", type);
        if (type.equals("WXPAY")) {
            // The prepay id is made up here from "wx" and the order reference; WeChat Pay itself
            // issues prepay ids from its unified order call.
            m.put("pay_info", obj("prepayId", "wx" + ref, "total_fee", money(amount)).run(q));
        } else if (type.equals("WALLETPAY")) {
            double bal = toNum(q.me().get("balance"));
            if (bal < amount) throw new Fail("余额不足");
            q.me().put("balance", money(bal - amount));
            q.srv.insert("wallet_logs", asMap(obj("user_id", q.myId(), "type", "2", "from", "余额支付", "detail", "订单" + ref, "create_time", now(), "money", money(amount)).run(q)));
            for (Map<String, Object> r : rows) paid(r);
            m.put("pay_info", "");
        } else if (type.equals("OUTLINEPAY") || type.equals("HDPAY")) {
            m.put("pay_info", "");
        } else {
            // This Alipay order string has a fixed partner and no sign or sign_type fields, while
            // Alipay's app payment expects a signed order string.
            m.put("pay_info", "partner=\"standin\"&out_trade_no=\"" + ref + "\"&subject=\"订单" + ref + "\"&total_fee=\"" + money(amount) + "\"");
        }
        for (Map<String, Object> r : rows) r.put("pay_type", type);
        return m;
    }

    /** Marks a paid row (order, group order, fee) as paid. */
    static void paid(Map<String, Object> r) {
        r.put("pay_time", now());
        if (r.containsKey("order_status")) r.put("order_status", "1");
        else if (r.containsKey("cost")) r.put("status", "1");
        else if (r.containsKey("group_id")) r.put("status", "3");
        else r.put("status", "1");
    }

    static double sum(List<Map<String, Object>> rows, String col) {
        double d = 0;
        for (Map<String, Object> r : rows) d += toNum(r.get(col));
        return d;
    }

    static List<Map<String, Object>> orderList(Req q, String listId) {
        List<Map<String, Object>> l = new ArrayList<>();
        for (Map<String, Object> o : q.srv.table("orders"))
            if (str(o.get("order_list_id")).equals(listId) && str(o.get("userid")).equals(q.myId())) l.add(o);
        if (l.isEmpty()) throw new Fail("订单不存在");
        return l;
    }

    static Map<String, Object> order(Req q) {
        Map<String, Object> o = q.srv.byId("orders", q.p("order_id"));
        if (o == null || !str(o.get("userid")).equals(q.myId())) throw new Fail("订单不存在");
        return o;
    }

    static Object unpaidOrders(Req q) {
        Map<String, Map<String, Object>> byList = new LinkedHashMap<>();
        List<Map<String, Object>> os = orders().where("order_type", "common").desc().rows(q);
        for (Map<String, Object> o : os) {
            if (!Arrays.asList("0", "5", "6").contains(str(o.get("order_status")))) continue;
            String lid = str(o.get("order_list_id"));
            Map<String, Object> e = byList.get(lid);
            if (e == null) {
                e = asMap(obj("pay_no", o.get("order_sn"), "order_list_id", lid, "use_integral", o.get("use_integral"), "bonus_money", o.get("bonus_money"),
                        "pay_type", o.get("pay_type"), "integral_money", o.get("integral_money"), "need_to_paid", "0.00", "shop_info", new ArrayList<>(),
                        "order_status", o.get("order_status"), "order_sn", o.get("order_sn")).run(q));
                byList.put(lid, e);
            }
            e.put("need_to_paid", money(toNum(e.get("need_to_paid")) + toNum(o.get("need_to_paid"))));
            asList(e.get("shop_info")).add(obj("shop_id", o.get("shop_id"), "shop_name", o.get("shop_name"), "goods_info", o.get("goods_list"),
                    "order_sn", o.get("order_sn"), "shop_logo", o.get("shop_logo")).run(q));
        }
        return new ArrayList<>(byList.values());
    }

    static Object cdKeyInfo(Req q) {
        String type = q.p("order_type");
        if (type.equals("integral_buy")) {
            Map<String, Object> o = q.srv.find("integral_orders", "order_sn", q.p("order_sn"));
            if (o == null || !str(o.get("userid")).equals(q.myId())) throw new Fail("订单不存在");
            Map<String, Object> a = q.srv.byId("addresses", o.get("address_id"));
            return obj("id", o.get("id"), "photo", lookup(q, "integral_goods", o.get("integral_goods"), "home_img"), "title", o.get("title"),
                    "order_sn", o.get("order_sn"), "add_time", o.get("add_time"), "goods_total", o.get("number"), "total_integral", o.get("total_integral"),
                    "cdkey", o.get("cdkey"), "nickname", a == null ? "" : a.get("consigneename"), "address", a == null ? "" : a.get("address"),
                    "phone", a == null ? "" : a.get("phone"), "order_amount", o.get("total_integral"), "bonus_money", "0.00", "shipping_fee", "0.00",
                    "goodslist", Collections.singletonList(obj("goods_id", o.get("integral_goods"), "goods_name", o.get("title"), "goods_number", o.get("number"),
                            "goods_price", lookup(q, "integral_goods", o.get("integral_goods"), "integral"), "home_img", lookup(q, "integral_goods", o.get("integral_goods"), "home_img"), "shop_id", "").run(q))).run(q);
        }
        if (type.equals("group_buy")) {
            Map<String, Object> o = q.srv.find("groupbuy_orders", "order_sn", q.p("order_sn"));
            if (o == null || !str(o.get("userid")).equals(q.myId())) throw new Fail("订单不存在");
            Map<String, Object> m = copy(o);
            m.put("photo", o.get("image_url"));
            m.put("order_amount", o.get("need_to_paid"));
            m.put("goods_total", o.get("buy_number"));
            m.put("add_time", o.get("create_time"));
            m.put("goodslist", new ArrayList<>());
            return m;
        }
        Map<String, Object> o = q.srv.find("orders", "order_sn", q.p("order_sn"));
        if (o == null || !str(o.get("userid")).equals(q.myId())) throw new Fail("订单不存在");
        Map<String, Object> a = o.get("address_info") instanceof Map ? asMap(o.get("address_info")) : new HashMap<>();
        return obj("id", o.get("order_id"), "photo", o.get("shop_logo"), "title", o.get("shop_name"), "order_amount", o.get("order_amount"),
                "bonus_money", o.get("bonus_money"), "shipping_fee", o.get("shipping_fee"), "goodslist", o.get("goods_list"), "order_id", o.get("order_id"),
                "order_sn", o.get("order_sn"), "add_time", o.get("add_time"), "pay_type", o.get("pay_type"), "goods_total", o.get("goods_total"),
                "nickname", a.get("consigneename"), "address", a.get("address"), "phone", a.get("phone"), "total_integral", o.get("total_integral")).run(q);
    }

    static Object addComments(Req q) {
        Map<String, Object> in = asMap(Json.tryParse(q.p("goods_list")));
        Map<String, Object> o = q.srv.byId("orders", in.get("order_id"));
        if (o == null || !str(o.get("userid")).equals(q.myId())) throw new Fail("订单不存在");
        Object gl = in.get("goods_list") instanceof String ? Json.tryParse(str(in.get("goods_list"))) : in.get("goods_list");
        for (Object g : asList(gl)) {
            Map<String, Object> gm = asMap(g);
            q.srv.insert("comments", asMap(obj("shop_id", str(o.get("shop_id")), "user_name", q.me().get("nickname"), "user_id", q.myId(),
                    "user_photo", q.me().get("photo"), "order_id", str(o.get("order_id")), "goods_id", str(gm.get("goods_id")), "content", gm.get("content"),
                    "images", gm.get("images") == null ? new ArrayList<>() : gm.get("images"), "is_reply", "0", "reply", "", "score", str(gm.get("score")),
                    "reply_time", 0, "add_time", now()).run(q)));
            bump(q, "goods", gm.get("goods_id"), "comment_total");
        }
        o.put("is_comment", "1");
        return "";
    }

    static Map<String, Object> groupOrder(Req q, String groupId) {
        for (Map<String, Object> o : q.srv.table("groupbuy_orders"))
            if (str(o.get("group_id")).equals(groupId) && str(o.get("userid")).equals(q.myId())) return o;
        throw new Fail("尚未报名该团购");
    }

    /** "3" when I have paid for this group purchase, "2" when I joined it, else the row's own status. */
    static Object groupStatus(Req q, Map<String, Object> g) {
        for (Map<String, Object> o : q.srv.table("groupbuy_orders"))
            if (str(o.get("group_id")).equals(str(g.get("id"))) && str(o.get("userid")).equals(q.myId()))
                return Arrays.asList("3", "4", "5").contains(str(o.get("status"))) ? "3" : "2";
        return str(g.get("status"));
    }

    static Object groupRegister(Req q) {
        Map<String, Object> g = q.srv.byId("groupbuys", q.p("group_id"));
        if (g == null) throw new Fail("团购不存在");
        if (isMember(q, "groupbuy_regs", "group_id", g.get("id"))) throw new Fail("已报名");
        member("groupbuy_regs", "group_id", "group_id", true, null, "groupbuys", "register_number").run(q);
        String id = q.srv.nextId("groupbuy_orders");
        q.srv.insert("groupbuy_orders", asMap(obj("id", id, "group_id", str(g.get("id")), "userid", q.myId(), "order_list_id", "G" + id, "order_id", id,
                "order_sn", "G" + now() + id, "status", "1", "create_time", now(), "title", g.get("title"), "number_price", g.get("number_price"),
                "actual_price", g.get("actual_price"), "image_url", g.get("image_url"), "buy_number", "1", "need_to_paid", g.get("actual_price")).run(q)));
        return "";
    }

    static Object payGroup(Req q) {
        Map<String, Object> o = groupOrder(q, q.p("group_id"));
        int n = Math.max(1, toInt(q.p("buy_number"), 1));
        double price = toNum(lookup(q, "groupbuys", q.p("group_id"), "actual_price"));
        o.put("buy_number", String.valueOf(n));
        o.put("need_to_paid", money(price * n));
        o.put("address_id", q.p("id"));
        o.put("status", "2");
        return pay(q, Collections.singletonList(o), q.p("pay_type"), price * n);
    }

    static Object integralOrder(Req q) {
        Map<String, Object> g = q.srv.byId("integral_goods", q.p("id"));
        if (g == null) throw new Fail("商品不存在");
        int n = Math.max(1, toInt(q.p("num"), 1));
        int cost = toInt(g.get("integral"), 0) * n, mine = toInt(q.me().get("my_integral"), 0);
        if (cost > mine) throw new Fail("积分不足");
        if (toInt(g.get("max_buy"), 0) > 0 && n > toInt(g.get("max_buy"), 0)) throw new Fail("超过限购数量");
        q.me().put("my_integral", String.valueOf(mine - cost));
        g.put("sales", toInt(g.get("sales"), 0) + n);
        String sn = "J" + now() + q.srv.nextId("integral_sn");
        String cdkey = String.valueOf(10000000 + new java.util.Random().nextInt(90000000));
        Map<String, Object> o = asMap(obj("userid", q.myId(), "order_sn", sn, "order_status", "1", "integral_goods", str(g.get("id")), "title", g.get("title"),
                "number", String.valueOf(n), "address_id", q.p("address_id"), "total_integral", String.valueOf(cost), "cdkey", cdkey, "text", q.p("text"), "add_time", now()).run(q));
        q.srv.insert("integral_orders", o);
        q.srv.insert("cdkeys", asMap(obj("userid", q.myId(), "title", g.get("title"), "cdkey", cdkey, "order_sn", sn, "order_type", "integral_buy").run(q)));
        return copy(o);
    }

    // ================================================================== personal centre

    static Object ownIndex(Req q) {
        Map<String, Object> u = q.me();
        return obj("userInfo", obj("nickname", u.get("nickname"), "photo", u.get("photo"), "sex", str(u.get("sex")), "age", age(u), "my_integral", str(u.get("my_integral"))),
                "collect_number", countOf(q, "collects", "userid", q.myId()), "cdkey_number", countOf(q, "cdkeys", "userid", q.myId()),
                "zone_name", zoneName(q), "regInfo", obj("is_today", isToday(u.get("reg_last_time")) ? "1" : "0", "total", str(u.get("reg_total")),
                        "continuous", str(u.get("reg_continuous")), "last_time", str(u.get("reg_last_time"))),
                "share", first("share"), "user_wallet", money(toNum(u.get("balance")))).run(q);
    }

    static boolean isToday(Object secs) {
        long t = (long) toNum(secs);
        if (t <= 0) return false;
        Calendar a = Calendar.getInstance(), b = Calendar.getInstance();
        a.setTimeInMillis(t * 1000);
        return a.get(Calendar.YEAR) == b.get(Calendar.YEAR) && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
    }

    /** Daily sign-in: 5 points, +1 per day in a row up to 10. */
    static Object signIn(Req q) {
        Map<String, Object> u = q.me();
        if (isToday(u.get("reg_last_time"))) throw new Fail("今天已经签到过了");
        long last = (long) toNum(u.get("reg_last_time"));
        int cont = last > 0 && isToday(last + 86400) ? toInt(u.get("reg_continuous"), 0) + 1 : 1;
        int points = Math.min(10, 4 + cont);
        u.put("reg_continuous", String.valueOf(cont));
        u.put("reg_total", String.valueOf(toInt(u.get("reg_total"), 0) + 1));
        u.put("reg_last_time", String.valueOf(now()));
        u.put("my_integral", String.valueOf(toInt(u.get("my_integral"), 0) + points));
        return String.valueOf(points);
    }

    static Object rechargeCard(Req q) {
        String mobile = str(q.me().get("mobile"));
        if (!q.p("code_verify").equals(q.srv.verifyCode(mobile))) throw new Fail("验证码错误");
        Map<String, Object> c = q.srv.find("cards", "number", q.p("number"));
        if (c == null || !str(c.get("password")).equals(q.p("password"))) throw new Fail("卡号或密码错误");
        if ("1".equals(str(c.get("used")))) throw new Fail("该卡已使用");
        c.put("used", "1");
        c.put("userid", q.myId());
        q.me().put("balance", money(toNum(q.me().get("balance")) + toNum(c.get("money"))));
        q.srv.insert("wallet_logs", asMap(obj("user_id", q.myId(), "type", "1", "from", "充值卡", "detail", "充值卡 " + c.get("number"),
                "create_time", now(), "money", money(toNum(c.get("money")))).run(q)));
        return "";
    }

    static Object myIssues(Req q) {
        List<Object> l = new ArrayList<>();
        for (Map<String, Object> r : list("rentals").noAuto().mine("userid").desc().rows(q)) {
            r.put("issue_type", "1");
            r.put("id", r.get("i_id"));
            r.put("imageurl", asList(r.get("photo")).isEmpty() ? "" : asList(r.get("photo")).get(0));
            l.add(r);
        }
        for (Map<String, Object> r : list("secondhands").noAuto().mine("uid").desc().rows(q)) {
            r.put("issue_type", "2");
            r.put("userid", r.get("uid"));
            if (!r.containsKey("create_time")) r.put("create_time", r.get("update_time"));
            l.add(r);
        }
        return l;
    }

    /** Rentals and second-hand posts share one id sequence, so that a release is found by its id alone. */
    static Object issueId(Req q, Map<String, Object> r) {
        return String.valueOf(Math.max(toInt(q.srv.nextId("rentals"), 0), toInt(q.srv.nextId("secondhands"), 0)));
    }

    /** One of my releases by id (rentals first, then second-hand), or the one issue_type names. */
    static Map<String, Object> issue(Req q, String id) {
        String t = q.p("issue_type");
        for (String table : t.equals("2") ? new String[]{"secondhands"} : t.equals("1") ? new String[]{"rentals"} : new String[]{"rentals", "secondhands"}) {
            Map<String, Object> r = q.srv.byId(table, id);
            if (r != null && (str(r.get("userid")).equals(q.myId()) || str(r.get("uid")).equals(q.myId()))) {
                Map<String, Object> c = copy(r);
                c.put("issue_type", table.equals("rentals") ? "1" : "2");
                c.put("_row", r);
                return c;
            }
        }
        throw new Fail("发布信息不存在");
    }

    static Object updateIssue(Req q) {
        Map<String, Object> found = issue(q, q.p("i_id"));
        @SuppressWarnings("unchecked") Map<String, Object> r = (Map<String, Object>) found.get("_row");
        for (Map.Entry<String, String> e : q.p.entrySet()) {
            if (SKIP.contains(e.getKey()) || Arrays.asList("i_id", "issue_type", "photo", "room", "hall", "bathroom").contains(e.getKey())) continue;
            r.put(e.getKey(), e.getValue());
        }
        if (q.has("photo")) {
            Object photos = Json.tryParse(q.p("photo"));
            r.put("photo", photos == null ? new ArrayList<>(Arrays.asList(q.p("photo").split(","))) : photos);
            if (!asList(r.get("photo")).isEmpty() && r.containsKey("imageurl")) r.put("imageurl", asList(r.get("photo")).get(0));
        }
        if (q.has("room")) r.put("apartment", obj("room", q.p("room"), "hall", q.p("hall"), "bathroom", q.p("bathroom")).run(q));
        r.put("update_time", now());
        return "";
    }

    // ================================================================== helpers

    static Object lookup(Req q, String table, Object id, String field) {
        Map<String, Object> r = q.srv.byId(table, id);
        return r == null || r.get(field) == null ? "" : r.get(field);
    }

    static void bump(Req q, String table, Object id, String col) {
        Map<String, Object> r = q.srv.byId(table, id);
        if (r == null) throw new Fail("记录不存在");
        r.put(col, toInt(r.get(col), 0) + 1);
    }

    static boolean contains(Map<String, Object> r, String key, String... cols) {
        if (key.isEmpty()) return false;
        for (String c : cols) if (str(r.get(c)).contains(key)) return true;
        return false;
    }

    static List<Map<String, Object>> sortDesc(List<Map<String, Object>> l, String col, int n) {
        l.sort((a, b) -> Double.compare(toNum(b.get(col)), toNum(a.get(col))));
        return l.size() > n ? new ArrayList<>(l.subList(0, n)) : l;
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> asMap(Object o) {
        return o instanceof Map ? (Map<String, Object>) o : new LinkedHashMap<>();
    }

    @SuppressWarnings("unchecked")
    static List<Object> asList(Object o) {
        return o instanceof List ? (List<Object>) o : new ArrayList<>();
    }
}
